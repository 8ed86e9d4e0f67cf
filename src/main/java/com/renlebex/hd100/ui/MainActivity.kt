/*
 * Builds and runs the main screen of a VPN accelerator, with every view created in code,
 * positioned as fractions of the screen size in dp and stacked with addContentView. Startup goes
 * through init_app, which reads three stored flags (info, update, node) and starts the first load
 * still missing. NodeTask, InfoTask and StartUpTask end by calling init_app again, so the chain
 * moves on one step per finished task. A one-second Timer posts message 101 to timer_handler,
 * whose UpdateUI redraws the remaining time, refreshes account data every 60 ticks and stops the
 * tunnel when time runs out. The service reports connection changes by broadcast to
 * ReceiveMessageHandler, which sets isRunning and repaints through changeState. Nested AsyncTasks
 * and the HttpDownloader/FileUtils pair fetch ad and grid images and the update APK into files,
 * the APK with its progress shown.
 */
package com.renlebex.hd100.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.renlebex.hd100.AngApplication
import com.renlebex.hd100.R
import com.renlebex.hd100.isNeedShowNotice
import com.renlebex.hd100.service.V2RayVpnService
import com.renlebex.hd100.util.AngConfigManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.SoftReference
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import org.jetbrains.anko.doAsync

/**
 * The fields below are shared by the builder methods, the tick handler and the AsyncTasks: the
 * view references set by layout_init, tab_init, notice_init, loading_layout, nav_init and
 * autoupdate_init; the countdown values set by updateTime; and flags such as isRunning,
 * need_update and allow_connect that several methods read and write on the main thread.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        isRunningMain = true
        window.decorView.setBackgroundResource(R.drawable.bg)
        // Build order is draw order: the screen, the tabs, then the panels that cover them.
        layout_init()
        tab_init()
        notice_init()
        loading_layout()
        proxy_mode()
        // The receiver must exist before changeState and queryState run, so that a state broadcast
        // sent in reply is not lost.
        mMsgReceive = ReceiveMessageHandler(this)
        val filter = IntentFilter(V2RayVpnService.ACTION_ACTIVITY)
        // From Tiramisu onward the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps are not delivered to it. Earlier releases take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMsgReceive, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mMsgReceive, filter)
        }
        // isRunning still holds its field default (false) here, so the button first shows the
        // disconnected image; the real state arrives later through mMsgReceive.
        changeState(isRunning)
        V2RayVpnService.queryState(this)
        // The first tick comes after 1000 ms and then one every 1000 ms. The TimerTask runs on the
        // Timer's own thread, which is why it only posts a message and leaves all view work to
        // timer_handler.
        timer.schedule(task, 1000, 1000)
        // init_app runs last because it may show panels (loading_alert_bg, auto_update, the
        // loading spinners) that the builder calls above must already have created.
        init_app()
    }

    /**
     * 1 when the account has unlimited time, otherwise 0; set by updateTime. With 1, layout_time
     * shows "永久" and UpdateUI never treats the time as expired.
     */
    private var show_unlimit: Int = 0
    private lateinit var expiretime: TextView
    private lateinit var expiretimeLabel: TextView
    lateinit var proxyMode: TextView
    private lateinit var lineNode: TextView
    private lateinit var flagImg: ImageView
    private lateinit var levelImg: ImageView
    private lateinit var conn_status: TextView
    lateinit var auto_update: FrameLayout
    lateinit var auto_update_bg: TextView
    lateinit var auto_update_tip: TextView
    lateinit var auto_update_message: TextView
    lateinit var auto_update_progress: ProgressBar
    lateinit var auto_update_progress_txt: TextView
    lateinit var auto_update_now: TextView
    lateinit var auto_update_install: TextView
    lateinit var auto_update_later: TextView
    lateinit var notice_bg: FrameLayout
    private lateinit var notice_message: TextView
    /**
     * A Handler created while the activity is constructed on the main thread, so it uses the main
     * looper; do_toggle posts the delayed node check through it.
     */
    private val handler = Handler()

    /**
     * Created on first use only, which happens when an import succeeds and the list needs a
     * refresh or a latency test.
     */
    val adapter: MainRecyclerAdapter by lazy {
        MainRecyclerAdapter(this)
    }

    private lateinit var mMsgReceive: BroadcastReceiver
    private lateinit var mItemTouchHelper: ItemTouchHelper
    /**
     * Set by autoupdate_init. Together with a visible auto_update panel it stops init_app before
     * node_init until the update prompt is answered.
     */
    var need_update: Boolean = true
    /**
     * Set true by showNotice and cleared by changeState on every connection change, so it only
     * lasts until the next state report.
     */
    private var allow_connect = false

    private lateinit var detector: GestureDetector
    private lateinit var nav_bg: ImageView
    private lateinit var nav_text: TextView
    lateinit var nav_drawer_bg: FrameLayout
    private lateinit var nav_head: TextView
    private lateinit var nav_drawer: GridView
    private lateinit var nav_close: ImageView

    private lateinit var tab_main_bg: FrameLayout
    private lateinit var tab_main_img: ImageView
    private lateinit var tab_left_text: TextView
    private lateinit var tab_left_img: ImageView
    private lateinit var tab_right_text: TextView
    private lateinit var tab_right_img: ImageView
    lateinit var loading_node_bg: FrameLayout
    lateinit var loading_alert_bg: FrameLayout
    private lateinit var tabs_bg: FrameLayout
    private lateinit var frame_main: FrameLayout
    private lateinit var fab: ImageView
    lateinit var loading_progress_bg: FrameLayout
    private lateinit var _progress_tip_text: TextView

    /**
     * Stops do_toggle from queuing a second node check while one is pending;
     * CheckNodeTask.onPostExecute clears it.
     */
    private var isWaitingCheckNodeAlive: Boolean = false
    var timer_run = 0
    var selectTabIndex = 1
    var lastExpireTime = 0
    var timetick_count = 0
    var timetick_all = 7200
    /**
     * Seconds left before the paid or free time ends, as computed by layout_time; it stays
     * unchanged while the account is unlimited.
     */
    var timetick_remain = 0
    /**
     * The number of one-second ticks between account refreshes; with 60, getMyInfoInterval and
     * getUpdateInterval run once a minute.
     */
    var timetick_cooldown = 60
    /**
     * Counts ticks since the last refresh; UpdateUI resets it to 0 each time it reaches
     * timetick_cooldown.
     */
    private var ticket_updateui = 0

    /**
     * Cancelled in onDestroy. A cancelled java.util.Timer cannot schedule again, so each activity
     * instance relies on its own Timer.
     */
    var timer: Timer = Timer()

    /**
     * Runs on the Timer thread; sending message 101 hands the work over to the main thread.
     */
    var task: TimerTask = object : TimerTask() {
        override fun run() {
            timer_handler.sendEmptyMessage(101)
        }
    }

    companion object {
        private const val TAG = "LeitingMainActivity"

        /**
         * Request codes passed to startActivityForResult; onActivityResult picks its branch by
         * these values.
         */
        private const val REQUEST_CODE_VPN_PREPARE = 0
        private const val REQUEST_SCAN = 1
        private const val REQUEST_FILE_CHOOSER = 2
        private const val REQUEST_SCAN_URL = 3
    }

    /**
     * Bound to the main looper because it is created during construction on the main thread. Only
     * message 101 from the timer task is acted on; any other value is ignored.
     */
    var timer_handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg != null) {
                if (msg.what == 101) {
                    UpdateUI()
                }
            }
        }
    }

    /**
     * Called from ApkDownTask.onProgressUpdate on the main thread. Only a value of 100 or more
     * switches the tip to the finished text and reveals the install button; FileUtils reports 100
     * only when the byte count matches the expected size exactly.
     */
    fun UpdateProgress(value: Int) {
        auto_update_progress.progress = value
        auto_update_progress_txt.text = value.toString() + "%"
        if (value >= 100) {
            auto_update_tip.text = "下载完成"
            auto_update_install.visibility = View.VISIBLE
        }
    }

    fun UpdateUI() {
        // One tick a second: the remaining time, the info refresh, the expired and notice checks.
        timer_run++
        updateTime()
        // With timetick_cooldown at 60 the counter runs 1, 2, … 60; at 60 it returns to 0 and both
        // interval requests go out, so one refresh a minute.
        ticket_updateui++
        if (ticket_updateui >= timetick_cooldown) {
            ticket_updateui = 0
            CommUrlApi.getMyInfoInterval(this)
            CommUrlApi.getUpdateInterval(this)
        }
        // show_unlimit is tested first because layout_time does not refresh timetick_remain for
        // unlimited accounts, so a stale value could otherwise look expired.
        val expired = show_unlimit == 0 && timetick_remain <= 0
        // do_toggle stops the service because isRunning is true. isRunning is set false right away
        // so the next tick does not call do_toggle again before the service's stop broadcast
        // arrives.
        if (isRunning && expired) {
            do_toggle()
            isRunning = false
            showMainExpired()
        }
        // back2App asks for the expired dialog once on each return to the app.
        if (getLocalKV(this, "show_expired") == "1") {
            setLocalKV(this, "show_expired", "0")
            if (expired) {
                showMainExpired()
            }
        }
        // The notice slides in only while its panel is hidden, the stored message is not empty and
        // isNeedShowNotice is true. It is checked on every tick, so a message stored by a
        // background refresh appears within about a second.
        val message = getLocalKV(this, "notice_message")
        if (isNeedShowNotice && message != "" && notice_bg.visibility == View.GONE) {
            notice_message.text = message
            notice_bg.visibility = View.VISIBLE
            notice_bg.startAnimation(inFromBottomAnimation())
        }
    }

    fun init_ads() {
        // Each ad's picture goes to cacheDir/blackhole/ads_<id>, where back2App looks for it.
        val ads = getLocalKV(this, "ads_loops")
        // No stored ad list means nothing to prefetch.
        if (ads == "") {
            return
        }
        val folder = cacheDir.toString() + File.separator + "blackhole" + File.separator
        val jsonArray = JSONArray(ads)
        // The range 0..length-1 is empty for an empty array, so no task starts.
        for (i in 0..jsonArray.length() - 1) {
            val ad = JSONObject(jsonArray.get(i).toString())
            // Only entries with both an id and an img are fetched, and a picture already in the
            // cache is not fetched again.
            if (ad.has("id") && ad.has("img") && !File(folder + "ads_" + ad.get("id")).exists()) {
                // One string carries three values joined by "####": the folder, the file name and
                // the image address; ImgDownTask splits it back apart. For id 7 the string is the
                // folder, then "####ads_7####", then the img value. Each task runs on the shared
                // thread pool so several pictures download at once.
                ImgDownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder + "####ads_" + ad.get("id") + "####" + ad.get("img"))
            }
        }
    }

    /**
     * Downloads the update APK on a background thread, forwards each percentage to
     * MainActivity.UpdateProgress and, when the file is in place, opens the installer. All inputs,
     * including the activity to report to, come in one ApkDownParams.
     */
    class ApkDownTask : AsyncTask<ApkDownParams, Int, String>() {
        private var _fileSize = 0
        private var _downSize = 0
        private lateinit var fullPathName: String
        private lateinit var _this: MainActivity

        override fun doInBackground(vararg params: ApkDownParams?): String {
            val params = params.get(0) as ApkDownParams
            val hDown = HttpDownloader()
            _fileSize = 0
            _downSize = 0
            // fullPathName and _this are set here and read later in onPostExecute and
            // onProgressUpdate. AsyncTask runs those only after doInBackground has started, so the
            // lateinit fields are filled by then.
            fullPathName = (params.downPath + params.downName)
            _this = params._this

            // A file left at the target path has to go, because HttpDownloader.download returns
            // FILEEXIST without downloading when the file is already there.
            if(File(fullPathName).exists()){
                File(fullPathName).delete()
            }
            Log.e("TAG", params.downUrl)

            hDown.download(params.downUrl, params.downPath, params.downName,
                fun(value : Int) {
                    publishProgress(value)
                }
            )
            // The download's own return code is not used. onPostExecute decides by whether the
            // final file exists.
            return ""
        }

        override fun onPostExecute(result: String) {
            // FileUtils moves the .tmp file to this name only after every expected byte has
            // arrived, so the file exists here only after a complete download.
            if(File(fullPathName).exists()){
                _this.installApk(fullPathName)
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            Log.e("Apk Download : " , values[0].toString())
            // A null progress value is shown as 0.
            _this.UpdateProgress(values[0] ?: 0)
        }
    }

    /**
     * Paths are built by plain concatenation of SDPATH and the given name. SDPATH starts as "", so
     * callers pass full paths such as cacheDir-based folders.
     */
    class FileUtils {
        companion object {

            var SDPATH = ""

            fun isFileExist(fileName: String): Boolean {
                val file = File(SDPATH + fileName)
                return file.exists()
            }

            fun creatFileOnSD(fileName: String): File {
                val file = File(SDPATH + fileName)
                // mkdirs creates any missing parent folders. An existing regular file is then
                // deleted so that createNewFile starts an empty one.
                file.parentFile.mkdirs()
                if (file.isFile) {
                    file.delete()
                }

                Log.e("TAG", SDPATH + fileName)

                file.createNewFile()
                return file
            }

            /**
             * File.mkdir creates only the last path level. Its Boolean result is not checked, so a
             * folder that already exists is not an error here.
             */
            fun creatDirOnSD(dirName: String): File {
                val file = File(SDPATH + dirName)
                Log.e("TAG", SDPATH + dirName)
                file.mkdir()
                return file
            }

            /**
             * Streams inputstream into path + fileName + ".tmp" and reports a percentage after
             * each chunk. It returns 1 only when the byte count equals fileSize and the final name
             * was free, so the .tmp file could be renamed. Every other outcome, IOException
             * included, returns 0. fileSize must be positive because the percentage divides by it;
             * HttpDownloader.download rejects sizes of 0 or less before calling.
             */
            fun writData2SDFromInputStream(
                fileSize: Int,
                path: String,
                fileName: String,
                inputstream: InputStream,
                callback: (Int) -> Unit
            ): Int {

                var tmpFile: File? = null
                var output: FileOutputStream? = null

                try {
                    tmpFile = creatDirOnSD(path)
                    // Only logs whether the folder is present; the download goes ahead either way.
                    if(isFileExist(path)){
                        Log.e("TAG", "dir exist")
                    }else{
                        Log.e("TAG", "dir not exist")
                    }

                    // For path "/c/" and fileName "app.apk" the partial file is "/c/app.apk.tmp",
                    // so a half-written file never carries the final name.
                    var dltPath = path + fileName + ".tmp"
                    if(isFileExist(dltPath)){
                        File(dltPath).delete()
                    }

                    tmpFile = creatFileOnSD(dltPath)
                    output = FileOutputStream(tmpFile)
                    // 8 KB is read per call; read returns -1 at end of stream, which ends the
                    // loop.
                    val buffer = ByteArray(1024 * 8)
                    var length: Int

                    length = inputstream.read(buffer)
                    var total = 0

                    while (length != -1) {
                        output.write(buffer, 0, length)

                        total += length
                        if(fileSize == total){
                            callback.invoke(100)
                        }else{
                            // keep 100% for the moment the whole file has arrived
                            val rate = (total * 100/ fileSize)
                            if(rate == 100){
                                callback.invoke(rate - 1)
                            }else{
                                callback.invoke(rate)
                            }
                        }
                        length = inputstream.read(buffer)
                    }
                    // Flushing and closing before the rename below makes the renamed file hold
                    // every written byte.
                    output.flush()
                    output.close()
                    Log.e("TAG", "download complete : " + fileSize  +" == " + total) //下载完成
                    // If a file with the final name already exists, the .tmp file stays where it
                    // is and the method falls through to return 0.
                    if(fileSize == total){
                       var  fileFinal = File(path + fileName)
                        if (fileFinal.exists()){
                        }else{
                            // The Boolean result of renameTo is not checked; 1 is returned once it
                            // has been called.
                            tmpFile.renameTo(fileFinal)
                            return 1
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    output?.close()
                    return 0
                }
                return 0
            }
        }
    }

    /**
     * Result codes: DOWNLOADSUCCESS 0, FILEEXIST 1, DOWNLOADFAIL -1.
     */
    class HttpDownloader {

        val DOWNLOADSUCCESS = 0
        lateinit var url: URL
        val FILEEXIST = 1
        val DOWNLOADFAIL = -1

        fun download(
            urlStr: String,
            path: String,
            fileName: String,
            callback: (Int) -> Unit
        ): Int {

            // An existing target file ends the call at once with FILEEXIST and no network access.
            if(FileUtils.isFileExist(path + fileName)){
                Log.e("TAG", "Exist download file : " + path +  fileName + " ：" + File(path + fileName).length() )
                Log.e("TAG", path + fileName)
                return FILEEXIST
            }

            val indu: InputStream
            try {
                val url = URL(urlStr)
                val conn = url.openConnection()
                conn.connect()
                // The file is read from this connection's stream, which is closed however it ends.
                indu = conn.getInputStream()
                // getContentLength gives -1 when the server sends no length. Without a positive
                // size no percentage can be computed, and FileUtils would divide by zero, so the
                // download is refused.
                val fileSize = conn.getContentLength()
                if (fileSize <= 0) {
                    try {
                        // The exception is thrown and caught on the spot, only to print a stack
                        // trace; the stream is then closed and DOWNLOADFAIL returned.
                        throw RuntimeException("无法获知文件大小 ")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        indu.close()
                        return DOWNLOADFAIL
                    }

                }
                Log.e("TAG", "downloading...")
                // use closes the stream when the block ends, also when it throws. A 0 from
                // FileUtils, meaning incomplete, failed or target already present, becomes
                // DOWNLOADFAIL.
                if(indu.use { FileUtils.writData2SDFromInputStream(fileSize, path, fileName, it, callback) } == 0){
                    return DOWNLOADFAIL
                }

            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return DOWNLOADFAIL
            } catch (e: IOException) {
                e.printStackTrace()
                return DOWNLOADFAIL
            }

            try {
                indu.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return DOWNLOADSUCCESS
        }

        /**
         * Opens a connection and returns its stream; closing it is left to the caller.
         */
        fun getInputStreamFromUrl(urlStr: String): InputStream {
            val url = URL(urlStr)
            return url.openConnection().inputStream
        }
    }

    /**
     * Downloads one image in the background without progress. Its single parameter has the form
     * folder + "####" + file name + "####" + image address.
     */
    class ImgDownTask: AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String?): String {

            val param = params[0]!!
            val paramsList = param.split("####")
            // Anything that does not split into exactly three parts is logged and skipped; an
            // address that itself contains "####" would also split into more parts and be skipped.
            if(paramsList.size != 3){
                Log.e("TAG", "downtask parse error")
                return ""
            }

            try {
                val ht = HttpDownloader()
                var folder = paramsList[0]
                var fileName = paramsList[1]
                var url = paramsList[2]
                // Progress is discarded through IgnoreProgress and any exception is swallowed. A
                // failed download leaves no final file, so the next init_ads or nav_init call,
                // which checks for the file, starts another try.
                ht.download(url, folder, fileName, IgnoreProgress)

            }catch (e: Exception){
            }

            return ""
        }

        override fun onPostExecute(result: String) {
        }
    }

    /**
     * Loads the node list in the background and, when something comes back, marks init_node as "2"
     * and switches to the returned node. It ends by re-entering init_app so startup continues.
     */
    class NodeTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The task has to be executed with the MainActivity itself as its parameter, or this
            // cast throws.
            _this = context as MainActivity
            return CommUrlApi.getNode(context)
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()
            // An empty result leaves init_node unchanged. When init_app started the load that
            // value is "-1", so the init_app call below shows the retry dialog instead of loading
            // again.
            if(result != ""){
                CommUrlApi.setLocalKV(context, "init_node", "2")
                CommUrlApi.switchNode(context, result)
            }
            _this.init_app()
        }
    }

    /**
     * Fetches account data in the background. With a stored user_token it asks for user info,
     * otherwise for anonymous info, and it stores the result through the matching update call.
     * Either way a non-empty answer marks init_info "2". onPostExecute then redraws the time and
     * re-enters init_app.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            var result : String = ""
            context = params[0]
            _this = context as MainActivity
            val token = CommUrlApi.getLocalKV(context, "user_token")
            // An empty token selects the anonymous path below.
            if(token is String && token != ""){
                result = CommUrlApi.getUserInfo(context)
                if(result != ""){
                    CommUrlApi.updateUserInfo(context, result)
                    CommUrlApi.setLocalKV(context, "init_info", "2")
                }
            }else{
                result = CommUrlApi.getInfo(context)
                if(result != ""){
                    CommUrlApi.updateInfo(context, result)
                    CommUrlApi.setLocalKV(context, "init_info", "2")
                }
            }
            return result
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if(result != ""){
                // The flag is written again on the main thread; it was already set in
                // doInBackground on success.
                CommUrlApi.setLocalKV(context, "init_info", "2")
            }
            // updateTime runs before init_app so the countdown already reflects the new account
            // data when startup continues.
            _this.updateTime()
            _this.init_app()
        }
    }

    /**
     * Sends the exchange request to the address stored under "api_extend" and shows the server's
     * answer. A JSON reply with a non-empty "code" either shows "msg" in an alert or acts at once.
     * A code of 0 starts CommUrlApi.InfoTask so the new time is loaded.
     */
    class ExchangeTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {
        }

        fun doExchange(context: Context):String {
            val apiUrl = CommUrlApi.getLocalKV(context, "api_extend")
            val urls = CommUrlApi.getAction(context, apiUrl)
            if(urls.length == 0){
            }
            return urls
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as MainActivity
            return doExchange(context)
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()
            // An empty reply shows nothing; only a non-empty reply is parsed.
            if(result.length > 0){
                try {
                    val jsonObj = JSONObject(result)
                    if (jsonObj.has("code") && jsonObj.get("code").toString() != "") {
                        if (jsonObj.has("msg") && jsonObj.get("msg").toString() != "") {
                            // When a message is present, the info refresh waits until the user
                            // confirms the alert.
                            CommUrlApi.build_alert(_this, "提示" , jsonObj.get("msg").toString() , "确定", fun(){
                                var ss  = jsonObj.get("code").toString()
                                if(ss.toInt() == 0){
                                    CommUrlApi.InfoTask().execute(_this)
                                }
                            })
                        } else {
                            if(jsonObj.get("code").toString().toInt() == 0){
                                val infoTask = CommUrlApi.InfoTask()
                                infoTask.execute(_this)
                            }

                        }
                        // Returning here skips the network-error alert below, which is meant for
                        // replies that are not JSON or have no code.
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Reached when parsing threw JSONException or the reply had no usable "code".
                CommUrlApi.build_alert(_this, "提示" , "网络链接错误，请稍后再试" , "确定", fun(){

                })
            }
        }
    }

    /**
     * Claims the daily reward from the address stored under "api_reward". Whatever the code,
     * last_video_reward is set to today, which is what isToday checks before offering the reward
     * again. A code of 0 also refreshes the account through CommUrlApi.InfoTask.
     */
    class RewardTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as MainActivity
            return doReward(context)
        }

        fun doReward(context: Context):String {
            var apiUrl = CommUrlApi.getLocalKV(context, "api_reward")
            var urls = CommUrlApi.getAction(context, apiUrl)
            if(urls.length == 0){
            }
            return urls
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if(result.length > 0){
                try {
                    val jsonObj = JSONObject(result)
                    if (jsonObj.has("code") && jsonObj.get("code").toString() != "") {
                        if (jsonObj.has("msg") && jsonObj.get("msg").toString() != "") {
                            // When the reply has a message, the date is stamped only after the
                            // alert is confirmed; without one it is stamped at once below.
                            CommUrlApi.build_alert(_this, "提示" , jsonObj.get("msg").toString() , "确定", fun(){
                                var ss  = jsonObj.get("code").toString()
                                if(ss.toInt() == 0){
                                    CommUrlApi.InfoTask().execute(_this)
                                    CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToday())
                                }else{
                                    CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToday())
                                }
                            })
                        } else {
                            if(jsonObj.get("code").toString().toInt() == 0){
                                val infoTask = CommUrlApi.InfoTask()
                                infoTask.execute(_this)
                                CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToday())
                            }else{
                                CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToday())
                            }

                        }
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Shown when the reply could not be parsed or had no code; the date is not stamped
                // then, so the reward stays on offer.
                CommUrlApi.build_alert(_this, "提示" , "网络链接错误，请稍后再试" , "确定", fun(){

                })
            }
        }
    }

    /**
     * Fetches update data in the background. A non-empty result builds the update prompt right
     * away and marks init_update "2". Because of that mark, init_app's branch for "1" does not
     * build the prompt a second time.
     */
    class StartUpTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as MainActivity
            return getUpdate(context)
        }

        fun getUpdate(context: Context):String {
            return CommUrlApi.getUpdate(context)
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if(result != ""){
                _this.autoupdate_init()
                CommUrlApi.setLocalKV(context, "init_update", "2")
            }
            _this.init_app()
        }
    }

    /**
     * Asks the backend whether the current node is alive. Any answer other than "1", including "0"
     * when there are no configs, offers to reload the nodes. It always clears
     * isWaitingCheckNodeAlive so a later connect can schedule a new check.
     */
    class CheckNodeTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as MainActivity
            if(AngConfigManager.configs.vmess.size == 0){
                return "0"
            }
            // The query appends "&n=" and the current config's name, for example "&n=" + "HK-1"
            // for a config named HK-1.
            return CommUrlApi.getAlive(context, "&n=" + AngConfigManager.currConfigName())
        }

        override fun onPostExecute(result: String) {
            if(result != "1"){
                _this.showNeedLoadingConfig()
            }
            _this.isWaitingCheckNodeAlive = false
        }
    }

    /**
     * Draws each cell of the two-column service grid from scratch, with sizes as fractions of the
     * screen width in dp converted to pixels. On a 400 dp wide screen at density 2.5 the cell
     * background is 400 × 0.36 = 144 dp, which is 360 px.
     */
    class GridAdapter(context: Context, _res: Int, list: ArrayList<GridItem>) :
        ArrayAdapter<GridItem>(context, _res, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val item = getItem(position)!!
            // With two columns, position 5 falls in row 2 and column 1. Column 0 is indented by 4%
            // of the width and column 1 by 2%.
            val _row = position/2
            val _column = position%2

            val colors = arrayOf("#E74C3C", "#8E44AD", "#16A085", "#E67E22", "#2C3E50", "#3498DB" )
            val widthDP = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
            val heightDP = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density

            var convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, null)
            convertView.setBackgroundColor(Color.parseColor(colors[position%colors.size]))

            val parent = FrameLayout(context)

            val bgImageView = TextView(context)
            bgImageView.setBackgroundColor(Color.parseColor("#274357"))
            var layer2p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if(_column == 0){
                layer2p.leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.04)).toFloat(),
                    context.resources.displayMetrics
                ).toInt()
            }else{
                layer2p.leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.02)).toFloat(),
                    context.resources.displayMetrics
                ).toInt()
            }
            layer2p.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.01)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer2p.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.36)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer2p.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.14)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            var shape2 = GradientDrawable()
            shape2.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.02)).toFloat(),
                context.resources.displayMetrics
            ).toInt().toFloat()
            shape2.setColor(Color.parseColor("#274357"))
            bgImageView.setBackground(shape2)

            parent.addView(bgImageView, layer2p)

            val iconImage = ImageView(context)
            // nav_init downloads icons to cacheDir/grid/icon_<id>. Until that file exists the
            // bundled line_icon is shown.
            val iconfile = context.cacheDir.toString() + File.separator + "grid" + File.separator + "icon" + "_" + item.id
            if(File(iconfile).exists()){
                iconImage.setImageURI(Uri.fromFile(File(iconfile)))
            }else{
                iconImage.setImageResource(R.drawable.line_icon)
            }
            var layer3p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layer3p.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.06)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer3p.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.04)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer3p.gravity = Gravity.LEFT
            layer3p.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.08)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer3p.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.08)).toFloat(),
                context.resources.displayMetrics
            ).toInt()

            parent.addView(iconImage, layer3p)

            val nameText = TextView(context)
            nameText.setText(item.name)
            nameText.setTextColor(Color.WHITE)
            // The text size is 1.5% of the screen height in dp, applied as sp; an 800 dp tall
            // screen gives 12 sp.
            nameText.setTextSize((heightDP * (0.015)).toFloat())
            nameText.setGravity(Gravity.CENTER)
            var layer1p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layer1p.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.01)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer1p.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.12)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer1p.gravity = Gravity.LEFT
            layer1p.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.22)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer1p.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.14)).toFloat(),
                context.resources.displayMetrics
            ).toInt()

            parent.addView(nameText, layer1p)

            return parent
        }
    }

    /**
     * One cell of the service grid, filled by nav_init from an object of the stored grid_items
     * JSON; a field the JSON lacks keeps "" or 0.
     */
    class GridItem {
        var id: String = ""
        var name: String = ""
        var icon: String = ""
        var action: String = ""
        var schema: String = ""
        var inapp: Int = 0
    }

    /**
     * Draws each link row as a single-line, ellipsized, centred label inside a transparent rounded
     * box with a 2 px white outline. Sizes are fractions of the screen width in dp.
     */
    class OfficeAdapter(context: Context, _res: Int, list: ArrayList<Office>) :
        ArrayAdapter<Office>(context, _res, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val item = getItem(position)!!

            val widthDP = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
            val heightPixels = context.resources.displayMetrics.heightPixels
            val density = context.resources.displayMetrics.density
            val parent = FrameLayout(context)

            val itemText = TextView(context)
            itemText.setText(item.name)
            itemText.setSingleLine()
            itemText.setEllipsize(TextUtils.TruncateAt.END)
            // color holds hex digits without "#": "FF0000" becomes "#FF0000". Empty falls back to
            // "#FCF1DE". Color.parseColor throws IllegalArgumentException on text it cannot read.
            if(item.color != ""){
                var itemTextColor = "#" + item.color
                itemText.setTextColor(Color.parseColor(itemTextColor))
            }else{
                itemText.setTextColor(Color.parseColor("#FCF1DE"))
            }
            itemText.setGravity(Gravity.CENTER)
            var layer1p = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layer1p.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.04)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer1p.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.2)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer1p.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.6)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layer1p.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.13)).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            itemText.setTextSize((widthDP * (0.05)).toFloat())
            var shape2 = GradientDrawable()
            shape2.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (widthDP * (0.07)).toFloat(),
                context.resources.displayMetrics
            ).toInt().toFloat()
            shape2.setColor(Color.parseColor("#00000000"))
            shape2.setStroke(2, Color.parseColor("#FFFFFF"))
            itemText.setBackground(shape2)
            parent.addView(itemText, layer1p)

            return parent
        }
    }

    /**
     * One link of the drawer's list, filled by nav_init from the stored user_links: key becomes
     * name, value becomes url. An icon of list_share, list_vip or list_faq opens an app screen
     * instead of the url.
     */
    class Office {
        var name: String = ""
        var icon: String = ""
        var url: String = ""
        var color: String = ""
        var inapp: Int = 0
    }

    /**
     * The spinner shown here is hidden again by RewardTask.onPostExecute.
     */
    fun doReward(){
        showLoading("领取中..")
        RewardTask().execute(this)
    }

    /**
     * True once nav_init has built the drawer. onBackPressed checks it before touching
     * nav_drawer_bg, which is lateinit and unset until then.
     */
    var is_nav_init = false

    /**
     * Set from the service's broadcasts and cleared by UpdateUI when time runs out. toggle and
     * do_toggle decide between starting and stopping by it.
     */
    var isRunning: Boolean = false

    var isLogin: Boolean = false

    /**
     * Repaints the button and status text for the given state. Only the connected case updates the
     * notification text. Both cases reset allow_connect, so a one-off permission from showNotice
     * does not outlive a state change.
     */
    private fun changeState(state:Boolean){
        if(state){
            fab.setImageResource(R.drawable.scramble_del)
            if(allow_connect){
                allow_connect = false
            }

            conn_status.setText("已连接")

            CommUrlApi.updateNotificationMsg(this, "网络正常", true)
        }else{
            fab.setImageResource(R.drawable.scramble)
            conn_status.setText("未连接")
            if(allow_connect){
                allow_connect = false
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    public override fun onResume() {
        super.onResume()
        // The countdown is recomputed from the stored end time on return, so the display is right
        // even if ticks were missed.
        updateTime()
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The teardown mirrors onCreate: the timer stops posting ticks and the receiver registered
        // there is removed.
        timer.cancel()
        unregisterReceiver(mMsgReceive)
        AngApplication.application.clearAlert()
    }

    override fun onBackPressed() {
        // An open drawer closes first. Otherwise the task only moves to the back, so the activity
        // and its timer stay alive.
        if (is_nav_init && nav_drawer_bg.visibility == View.VISIBLE) {
            NavDrawerCloseClickListener(this).onClick(nav_close)
            return
        }
        moveTaskToBack(false)
    }

    override fun onNewIntent(intent: Intent){
        super.onNewIntent(intent)
        // LineActivity comes back here after switching the line.
        updateLine()

        if (intent.getExtras() != null) {
            if(intent.getExtras()!!.getInt("key", -1) == 0){
            }
        }
    }

    /**
     * Reads the end time, login and unlimited state, then picks the badge. VIP is tested first, so
     * a VIP with unlimited time shows the VIP label while show_unlimit is still 1 and the time
     * reads "永久". It finishes through layout_time.
     */
    fun updateTime() {
        lastExpireTime = CommUrlApi.endtime(this)
        isLogin = CommUrlApi.isLogin(this)
        show_unlimit = if (CommUrlApi.isUnlimit(this)) 1 else 0
        if (CommUrlApi.isVip(this)) {
            levelImg.setImageResource(R.drawable.vip1)
            expiretimeLabel.text = "VIP剩余时长"
        } else if (show_unlimit == 1) {
            levelImg.setImageResource(R.drawable.vip2)
            expiretimeLabel.text = "已兑换永久免费"
        } else {
            levelImg.setImageResource(R.drawable.vip0)
            expiretimeLabel.text = "免费剩余时长"
        }
        layout_time()
    }

    fun updateLine(){
        // A stored area_name wins. Without one, the current config's name is used when configs
        // exist; otherwise the prompt to choose a line is shown.
        var name = getLocalKV(this, "area_name")
        if (name == "" && AngConfigManager.configs.vmess.size > 0) {
            name = AngConfigManager.currConfigName()
        }
        lineNode.text = if (name != "") name else "请选择线路"
    }

    fun startV2Ray() {
        // The system asks once for the VPN; onActivityResult comes back here when it is granted.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_CODE_VPN_PREPARE)
            return
        }
        V2RayVpnService.start(this)
    }

    /**
     * Entry point for the connect button. It asks before disconnecting, and before connecting it
     * checks that there are configs and that one of them is selected. Only when all checks pass
     * does it go on to do_toggle.
     */
    fun toggle() {
        if (isRunning) {
            CommUrlApi.build_alert2(this, "提示", "确定要断开加速吗？", "取消", "断开", NoOpAction, DoToggleAction(this))
            return
        }
        if (AngConfigManager.configs.vmess.size == 0) {
            CommUrlApi.build_alert2(this, "提示", "暂无加速线路，请先选择线路", "取消", "选择线路", NoOpAction, OpenLineAction(this))
            return
        }
        // Configs left without a selected one (a subscription update replaced it).
        if (AngConfigManager.currConfig() == null) {
            CommUrlApi.build_alert(this, "提示", "当前线路已失效，请重新选择线路", "选择线路", OpenLineAction(this))
            return
        }
        do_toggle()
    }

    /**
     * Stops a running tunnel, or starts one after the time check. UpdateUI also calls it directly
     * to stop on expiry, which skips toggle's confirmation.
     */
    fun do_toggle() {
        if (isRunning) {
            V2RayVpnService.stop(this)
            return
        }
        // No time left: the day's reward or sharing, then sharing or a VIP plan; no tunnel.
        if (!CommUrlApi.isUnlimit(this) && CommUrlApi.endtime(this) <= System.currentTimeMillis() / 1000) {
            if (!CommUrlApi.isToday(this, "last_video_reward")) {
                CommUrlApi.build_alert2(this, "提示", "您的加速时长已用完，分享好友可获得更多时长，今日还可免费领取加速时长", "分享有优惠", "领取时长", OpenShareAction(this), DoRewardAction(this))
            } else {
                CommUrlApi.build_alert2(this, "提示", "您的加速时长已用完，分享好友或开通会员即可继续加速", "分享优惠", "会员计划", OpenShareAction(this), OpenVipAction(this))
            }
            return
        }
        // The node check is scheduled even while the system VPN permission dialog is still open.
        startV2Ray()
        // A while after connecting, the backend is asked whether the node is still alive.
        if (!isWaitingCheckNodeAlive) {
            isWaitingCheckNodeAlive = true
            // Five seconds after a start, CheckNodeRunnable runs with this activity. The flag set
            // just above keeps repeated taps from queuing more than one check.
            handler.postDelayed(CheckNodeRunnable(this), 5000)
        }
    }

    /**
     * Whole days in a number of seconds, as text, or "" when under one day. 90061 gives 90061 /
     * 86400 = 1, so "1". Zero and negative values give "".
     */
    fun getDay(_tick: Int):String{
        var dd = ""
        if (_tick / (60 * 60 * 24) > 0){
            dd = (_tick / (60 * 60 * 24)).toString()
        }
        return dd
    }

    /**
     * The same whole-day count as a number; 0 when under one day or negative.
     */
    fun getDayTicket(_tick: Int):Int{
        var dd = 0
        if (_tick / (60 * 60 * 24) > 0){
            dd = (_tick / (60 * 60 * 24))
        }
        return dd
    }

    /**
     * Hours come from the remainder within a day, minutes from the remainder within an hour. 90061
     * s: hours 3661 / 3600 = 1, minutes 61 / 60 = 1, seconds 1, so "1天 01:01:01". 3599 s gives
     * "00:59:59".
     */
    fun getTimeStr(time: Int): String {
        val hms = String.format("%02d:%02d:%02d", time % (60 * 60 * 24) / (60 * 60), time % (60 * 60) / 60, time % 60)
        if (getDayTicket(time) > 0) {
            return getDay(time) + "天 " + hms
        }
        return hms
    }

    fun layout_time(){
        if (show_unlimit == 1) {
            expiretime.text = "永久"
            return
        }
        // The end time and the clock are both in seconds; the difference goes into
        // timetick_remain, which UpdateUI reads for its expiry check.
        timetick_remain = lastExpireTime - (System.currentTimeMillis() / 1000).toInt()
        expiretime.text = if (timetick_remain > 0) getTimeStr(timetick_remain) else "已到期"
    }

    fun layout_init(){
        // x and y are the screen width and height in dp. Every position below is a fraction of
        // them, turned into pixels by lp.
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val y = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        frame_main = FrameLayout(this)
        addContentView(frame_main, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        //侧边栏
        nav_bg = ImageView(this)
        nav_bg.setImageResource(R.drawable.avatar)
        nav_bg.contentDescription = "更多服务"
        nav_bg.setOnClickListener(NavDrawerOpenClickListener(this))
        frame_main.addView(nav_bg, lp(x * 0.03, y * 0.01, y * 0.05, y * 0.05))
        nav_text = label("HD100加速器", x * 0.05, "#FCF1DE")
        frame_main.addView(nav_text, lp(x * 0.2, 0.0, x * 0.6, y * 0.07))
        val share = label("分享", x * 0.04, "#15BE78")
        share.setOnClickListener(OpenShareActivityClickListener(this))
        frame_main.addView(share, lp(x * 0.8, 0.0, x * 0.17, y * 0.07))
        //到期时间
        levelImg = ImageView(this)
        levelImg.setImageResource(R.drawable.vip0)
        frame_main.addView(levelImg, lp(x * 0.2, y * 0.1, y * 0.04, y * 0.04))
        expiretimeLabel = label("免费剩余时长", x * 0.04, "#FCF1DE")
        frame_main.addView(expiretimeLabel, lp(x * 0.2, y * 0.1, x * 0.6, y * 0.04))
        expiretime = label("00:00:00", x * 0.08, "#F2AA36")
        frame_main.addView(expiretime, lp(x * 0.1, y * 0.14, x * 0.8, y * 0.08))
        val shareTip = label("分享好友 免费领时长", x * 0.035, "#15BE78")
        shareTip.setOnClickListener(OpenShareActivityClickListener(this))
        frame_main.addView(shareTip, lp(x * 0.2, y * 0.22, x * 0.6, y * 0.04))
        //连接按钮
        fab = ImageView(this)
        fab.setImageResource(R.drawable.scramble)
        fab.contentDescription = "连接"
        fab.setOnClickListener(ConnectToggleClickListener(this))
        // The button is sized from the width in both directions so it stays square. On a 360 × 800
        // dp screen it sits 99 dp from the left and 224 dp from the top, 162 dp on each side.
        frame_main.addView(fab, lp(x * 0.275, y * 0.28, x * 0.45, x * 0.45))
        conn_status = label("未连接", x * 0.045, "#FFFFFF")
        // The top is the button's top plus its height, so the status sits under it: 0.29 × 800 +
        // 162 = 394 dp on a 360 × 800 screen.
        frame_main.addView(conn_status, lp(x * 0.2, y * 0.29 + x * 0.45, x * 0.6, y * 0.05))
        //线路
        val line_bg = FrameLayout(this)
        line_bg.background = rounded("#2D3344", x * 0.03)
        line_bg.setOnClickListener(SelectLineClickListener(this))
        frame_main.addView(line_bg, lp(x * 0.1, y * 0.62, x * 0.8, y * 0.07))
        flagImg = ImageView(this)
        flagImg.setImageResource(R.drawable.line_icon)
        line_bg.addView(flagImg, lp(x * 0.04, y * 0.015, y * 0.04, y * 0.04))
        lineNode = label("", x * 0.045, "#FCF1DE")
        line_bg.addView(lineNode, lp(x * 0.15, 0.0, x * 0.5, y * 0.07))
        val arrow = ImageView(this)
        arrow.setImageResource(R.drawable.arrow)
        line_bg.addView(arrow, lp(x * 0.7, y * 0.02, y * 0.03, y * 0.03))
        //加速模式
        proxyMode = label("智能加速", x * 0.04, "#FCF1DE")
        // The cast to GradientDrawable holds because rounded has just created the background; the
        // stroke adds a 2 px outline.
        proxyMode.background = rounded("#00000000", x * 0.05)
        (proxyMode.background as GradientDrawable).setStroke(2, Color.parseColor("#FCF1DE"))
        proxyMode.setOnClickListener(ProxyModeClickListener(this))
        frame_main.addView(proxyMode, lp(x * 0.3, y * 0.72, x * 0.4, y * 0.05))
    }

    /**
     * Shown when CheckNodeTask gets anything other than "1" for the current node.
     */
    fun showNeedLoadingConfig(){
        CommUrlApi.build_alert2(this, "提示", "当前加速节点不可用，是否重新加载节点？", "取消", "重新加载", NoOpAction, LoadingConfigStartAction(this))
    }

    fun showMainExpired(){
        // The day's free reward first; once taken, sharing is what is left.
        if (!CommUrlApi.isToday(this, "last_video_reward")) {
            CommUrlApi.build_alert2(this, "提示", "您的加速时长已用完，今日可免费领取加速时长", "取消", "领取时长", NoOpAction, DoRewardAction(this))
        } else {
            CommUrlApi.build_alert2(this, "提示", "您的加速时长已用完，分享好友可获得加速时长", "取消", "分享好友", NoOpAction, OpenShareAction(this))
        }
    }

    fun autoupdate_init(){
        val version = getLocalKV(this, "update_version")
        val update_action = getLocalKV(this, "update_action")
        // The prompt is built only when update_need is "1" and an update action is stored;
        // otherwise need_update is cleared so init_app does not wait.
        if (getLocalKV(this, "update_need") != "1" || update_action == "") {
            need_update = false
            return
        }
        need_update = true
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val y = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        // Each call that passes the check adds a new overlay to the content view and points the
        // auto_update fields at it.
        auto_update = overlay()
        auto_update_bg = TextView(this)
        auto_update_bg.background = rounded("#2D3344", x * 0.03)
        auto_update.addView(auto_update_bg, lp(x * 0.1, y * 0.3, x * 0.8, y * 0.35))
        val rowTxt = label("发现新版本 " + version, x * 0.05, "#FCF1DE")
        auto_update.addView(rowTxt, lp(x * 0.1, y * 0.31, x * 0.8, y * 0.06))
        auto_update_message = label(getLocalKV(this, "update_message"), x * 0.04, "#FFFFFF")
        auto_update.addView(auto_update_message, lp(x * 0.15, y * 0.38, x * 0.7, y * 0.16))
        // The tip, progress bar and percentage start hidden. UpdateProgress fills them, and at 100
        // it shows the install button, placed over the area of the two answer buttons.
        auto_update_tip = label("正在下载更新，请稍候...", x * 0.04, "#FCF1DE")
        auto_update_tip.visibility = View.GONE
        auto_update.addView(auto_update_tip, lp(x * 0.1, y * 0.38, x * 0.8, y * 0.06))
        auto_update_progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        auto_update_progress.max = 100
        auto_update_progress.visibility = View.GONE
        auto_update.addView(auto_update_progress, lp(x * 0.15, y * 0.45, x * 0.7, y * 0.03))
        auto_update_progress_txt = label("0%", x * 0.04, "#FFFFFF")
        auto_update_progress_txt.visibility = View.GONE
        auto_update.addView(auto_update_progress_txt, lp(x * 0.1, y * 0.49, x * 0.8, y * 0.05))
        auto_update_now = label("立即更新", x * 0.045, "#15BE78")
        auto_update_now.setOnClickListener(UpdateNowClickListener(this, rowTxt, update_action))
        auto_update.addView(auto_update_now, lp(x * 0.5, y * 0.57, x * 0.4, y * 0.07))
        auto_update_later = label("以后再说", x * 0.045, "#FCF1DE")
        auto_update_later.setOnClickListener(UpdateLaterClickListener(this))
        auto_update.addView(auto_update_later, lp(x * 0.1, y * 0.57, x * 0.4, y * 0.07))
        auto_update_install = label("立即安装", x * 0.045, "#15BE78")
        auto_update_install.visibility = View.GONE
        auto_update_install.setOnClickListener(InstallUpdateClickListener(this))
        auto_update.addView(auto_update_install, lp(x * 0.3, y * 0.55, x * 0.4, y * 0.07))
        auto_update.visibility = View.VISIBLE
        auto_update.startAnimation(inFromBottomAnimation())
    }

    /**
     * Inputs for ApkDownTask. Every field is lateinit, so each has to be set before execute, or
     * doInBackground throws UninitializedPropertyAccessException.
     */
    class ApkDownParams{
        lateinit var _this: MainActivity
        lateinit var downPath: String
        lateinit var downName: String
        lateinit var downUrl: String
    }

    fun installApk(filePath: String){
        // The file is handed over as a file: Uri with the package-archive MIME type, which routes
        // the intent to the package installer. FLAG_ACTIVITY_NEW_TASK starts it as its own task.
        val apkUri = Uri.fromFile(File(filePath))
        val install = Intent(Intent.ACTION_VIEW)
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(install)
    }

    fun init_app():Boolean {
        // Each step's flag: "0" not loaded yet, "-1" loaded here and failed, "1"/"2" loaded (by the
        // splash / here). A step that failed asks before trying again; every task comes back here.
        val info = getLocalKV(this, "init_info")
        // Trace with info "2", update "1", node "0": info passes; update becomes "2" and the
        // prompt is built; node becomes "-1", the node load starts, and false is returned. When
        // that load returns, init_app runs again. A node load that failed leaves "-1", so this
        // pass asks before retrying.
        if (info == "0" || info == "" || info == "-1") {
            if (info == "-1") {
                CommUrlApi.build_alert2(this, "提示", "配置信息加载失败，请检查网络后重试", "取消", "重试", NoOpAction, LoadInfoAction(this))
            } else {
                // The flag is set to "-1" before the load starts, so a load that comes back empty
                // leaves it at "-1". The next pass then asks instead of loading again without end.
                setLocalKV(this, "init_info", "-1")
                LoadInfoAction(this).invoke()
            }
            return false
        }
        val update = getLocalKV(this, "init_update")
        if (update == "0" || update == "" || update == "-1") {
            if (update == "-1") {
                CommUrlApi.build_alert2(this, "提示", "配置文件加载失败，请检查网络后重试", "取消", "重试", NoOpAction, StartUpAction(this))
            } else {
                setLocalKV(this, "init_update", "-1")
                StartUpAction(this).invoke()
            }
            return false
        }
        // "1" means the splash loaded the update data. It is marked "2" so the prompt is built
        // only once.
        if (update == "1") {
            setLocalKV(this, "init_update", "2")
            autoupdate_init()
        }
        val node = getLocalKV(this, "init_node")
        if (node == "0" || node == "" || node == "-1") {
            if (node == "-1") {
                CommUrlApi.build_alert2(this, "提示", "加速节点加载失败，请检查网络后重试", "取消", "重试", NoOpAction, LoadNodesAction(this))
            } else {
                setLocalKV(this, "init_node", "-1")
                LoadNodesAction(this).invoke()
            }
            return false
        }
        // Runs only after all three loads have succeeded. It returns true only when node_init
        // finds at least one config.
        updateTime()
        init_ads()
        // An update prompt waits for its answer; "以后再说" goes on to node_init.
        if (need_update && this::auto_update.isInitialized && auto_update.visibility == View.VISIBLE) {
            return false
        }
        return node_init()
    }

    /**
     * The text belongs to loading_node_bg's spinner box, which loading_layout kept in
     * _progress_tip_text.
     */
    fun showLoading(str: String){
        _progress_tip_text.text = str
        loading_node_bg.visibility = View.VISIBLE
    }

    /**
     * Both spinner panels are hidden, whichever of them was shown.
     */
    fun hideLoading(){
        loading_node_bg.visibility = View.GONE
        loading_progress_bg.visibility = View.GONE
    }

    /**
     * Builds the drawer's views on the first call only, then refills the grid and link list from
     * storage on every call. Returns true when the grid has at least one item.
     */
    fun nav_init():Boolean{
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val y = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        if (!is_nav_init) {
            is_nav_init = true
            nav_drawer_bg = FrameLayout(this)
            nav_drawer_bg.setBackgroundColor(Color.parseColor("#1D222E"))
            // The panel is clickable so touches on it do not reach the main screen beneath.
            nav_drawer_bg.isClickable = true
            nav_drawer_bg.visibility = View.GONE
            addContentView(nav_drawer_bg, lp(0.0, 0.0, x.toDouble(), y.toDouble()))
            nav_head = label("更多服务", x * 0.05, "#FCF1DE")
            nav_drawer_bg.addView(nav_head, lp(0.0, 0.0, x.toDouble(), y * 0.07))
            nav_close = ImageView(this)
            nav_close.setImageResource(R.drawable.back)
            nav_close.setOnClickListener(NavDrawerCloseClickListener(this))
            nav_drawer_bg.addView(nav_close, lp(x * 0.02, 0.0, y * 0.07, y * 0.07))
            nav_drawer = GridView(this)
            nav_drawer.numColumns = 2
            nav_drawer.onItemClickListener = NavItemClickListener(this)
            nav_drawer_bg.addView(nav_drawer, lp(0.0, y * 0.08, x.toDouble(), y * 0.5))
            val officeList = ListView(this)
            officeList.dividerHeight = 0
            nav_drawer_bg.addView(officeList, lp(0.0, y * 0.6, x.toDouble(), y * 0.38))
        }
        // The grid is read again on each opening; icons missing from cacheDir/grid are fetched.
        val gridItems = ArrayList<GridItem>()
        val data = getLocalKV(this, "grid_items")
        val iconFolder = cacheDir.toString() + File.separator + "grid" + File.separator
        if (data != "") {
            val dataArrays = JSONArray(data)
            for (k in 0..dataArrays.length() - 1) {
                val json = JSONObject(dataArrays.get(k).toString())
                val item = GridItem()
                item.id = json.optString("id")
                item.name = json.optString("name")
                item.icon = json.optString("icon")
                item.action = json.optString("action")
                item.schema = json.optString("schema")
                item.inapp = json.optInt("inapp")
                // An icon is fetched only when the item names one and no cached file exists yet,
                // so each icon downloads once.
                if (item.icon != "" && !File(iconFolder + "icon_" + item.id).exists()) {
                    ImgDownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconFolder + "####icon_" + item.id + "####" + item.icon)
                }
                gridItems.add(item)
            }
        }
        nav_drawer.adapter = GridAdapter(this, R.layout.grid_item, gridItems)
        val offices = ArrayList<Office>()
        val links = getLocalKV(this, "user_links")
        if (links != "") {
            val linkArrays = JSONArray(links)
            for (k in 0..linkArrays.length() - 1) {
                val json = JSONObject(linkArrays.get(k).toString())
                val office = Office()
                office.name = json.optString("key")
                office.url = json.optString("value")
                office.icon = json.optString("icon")
                office.color = json.optString("color")
                office.inapp = json.optInt("inapp")
                offices.add(office)
            }
        }
        // Child 3 is the link list because the views were added in the order head, close button,
        // grid, list. Changing that order breaks this cast.
        val officeList = nav_drawer_bg.getChildAt(3) as ListView
        officeList.adapter = OfficeAdapter(this, R.layout.office_item, offices)
        // As the same links on UserActivity: three icons open their screens, the rest their URL.
        officeList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val office = offices[position]
            if (office.icon == "list_share") {
                startActivity(Intent(this, FreeActivity::class.java))
            } else if (office.icon == "list_vip") {
                startActivity(Intent(this, VipActivity::class.java))
            } else if (office.icon == "list_faq") {
                setLocalKV(this, "api_faq", office.url)
                startActivity(Intent(this, FaqActivity::class.java))
            } else if (office.url != "") {
                if (office.inapp == 1) {
                    CommUrlApi.openCustomUrl(this, office.url)
                } else {
                    CommUrlApi.openUrl(this, office.url)
                }
            }
        }
        // The result reports whether the grid has any items.
        return gridItems.size > 0
    }

    /**
     * Builds the bottom bar, 8% of the screen height, in three equal parts: membership on the
     * left, the current screen in the middle and the account on the right. The middle label is
     * green while selectTabIndex is 1.
     */
    fun tab_init() {
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val y = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        tabs_bg = FrameLayout(this)
        tabs_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        // The bar's outline spans the whole width of the screen.
        tabs_bg.outlineProvider = ScreenWidthOutlineProvider(resources.displayMetrics.widthPixels.toFloat())
        val params = lp(0.0, 0.0, x.toDouble(), y * 0.08)
        params.gravity = Gravity.BOTTOM
        addContentView(tabs_bg, params)
        tab_left_img = ImageView(this)
        tab_left_img.setImageResource(R.drawable.vip0)
        tabs_bg.addView(tab_left_img, lp(x * 0.12, y * 0.005, y * 0.04, y * 0.04))
        tab_left_text = label("会员", x * 0.035, "#FCF1DE")
        tab_left_text.setOnClickListener(OpenVipActivityClickListener(this))
        tab_left_img.setOnClickListener(OpenVipActivityClickListener(this))
        tabs_bg.addView(tab_left_text, lp(0.0, y * 0.045, x * 0.33, y * 0.035))
        tab_main_bg = FrameLayout(this)
        tabs_bg.addView(tab_main_bg, lp(x * 0.33, 0.0, x * 0.34, y * 0.08))
        tab_main_img = ImageView(this)
        tab_main_img.setImageResource(R.drawable.line_icon)
        tab_main_bg.addView(tab_main_img, lp(x * 0.12, y * 0.005, y * 0.04, y * 0.04))
        tab_main_bg.addView(label("加速", x * 0.035, if (selectTabIndex == 1) "#15BE78" else "#FCF1DE"), lp(0.0, y * 0.045, x * 0.34, y * 0.035))
        tab_right_img = ImageView(this)
        tab_right_img.setImageResource(R.drawable.avatar)
        tabs_bg.addView(tab_right_img, lp(x * 0.79, y * 0.005, y * 0.04, y * 0.04))
        tab_right_text = label("我的", x * 0.035, "#FCF1DE")
        tab_right_text.setOnClickListener(OpenUserActivityClickListener(this))
        tab_right_img.setOnClickListener(OpenUserActivityClickListener(this))
        tabs_bg.addView(tab_right_text, lp(x * 0.67, y * 0.045, x * 0.33, y * 0.035))
    }

    /**
     * Builds the hidden notice overlay whose text UpdateUI fills and shows. The inner box is
     * clipped to its outline provider's shape.
     */
    fun notice_init(){
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val y = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        notice_bg = overlay()
        val box = FrameLayout(this)
        box.setBackgroundColor(Color.parseColor("#2D3344"))
        // clipToOutline makes the box's children follow the outline's shape as well.
        box.outlineProvider = NoticeOutlineProvider(resources.displayMetrics.widthPixels.toFloat())
        box.clipToOutline = true
        notice_bg.addView(box, lp(x * 0.1, y * 0.25, x * 0.8, y * 0.4))
        box.addView(label("公告", x * 0.05, "#FCF1DE"), lp(0.0, 0.0, x * 0.8, y * 0.07))
        notice_message = label(getLocalKV(this, "notice_message"), x * 0.04, "#FFFFFF")
        box.addView(notice_message, lp(x * 0.05, y * 0.07, x * 0.7, y * 0.24))
        val close = label("关闭", x * 0.045, "#FCF1DE")
        close.setOnClickListener(NoticeCloseClickListener(this))
        box.addView(close, lp(0.0, y * 0.32, x * 0.4, y * 0.07))
        val action = label("查看详情", x * 0.045, "#15BE78")
        action.setOnClickListener(NoticeActionClickListener(this))
        box.addView(action, lp(x * 0.4, y * 0.32, x * 0.4, y * 0.07))
    }

    /**
     * Creates three hidden overlays in order: the node prompt, the node-loading spinner and the
     * data-loading spinner. A later overlay draws above an earlier one, so the data spinner covers
     * the others when several are shown.
     */
    fun loading_layout(){
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val y = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        //节点加载提示
        loading_alert_bg = overlay()
        val alert = TextView(this)
        alert.background = rounded("#678797", x * 0.02)
        loading_alert_bg.addView(alert, lp(x * 0.1, y * 0.35, x * 0.8, y * 0.2))
        loading_alert_bg.addView(label("加速节点未就绪，是否加载节点？", x * 0.04, "#FFFFFF"), lp(x * 0.1, y * 0.36, x * 0.8, y * 0.1))
        val dismiss = label("取消", x * 0.045, "#FCF1DE")
        dismiss.setOnClickListener(LoadingDismissClickListener(this))
        loading_alert_bg.addView(dismiss, lp(x * 0.1, y * 0.47, x * 0.4, y * 0.07))
        val start = label("加载节点", x * 0.045, "#15BE78")
        start.setOnClickListener(LoadingStartClickListener(this))
        loading_alert_bg.addView(start, lp(x * 0.5, y * 0.47, x * 0.4, y * 0.07))
        loading_progress_bg = overlay()
        loading_box(loading_progress_bg, "节点加载中...")
        loading_node_bg = overlay()
        _progress_tip_text = loading_box(loading_node_bg, "数据载入中...")
    }

    /**
     * Refreshes the line label, then returns true when at least one config exists.
     */
    fun node_init():Boolean{
        updateLine()
        // Without a node to connect through, the panel offers to load one.
        if (AngConfigManager.configs.vmess.size == 0) {
            loading_alert_bg.visibility = View.VISIBLE
            return false
        }
        return true
    }

    /**
     * Slides a view up from one parent height below to its place in 300 ms.
     */
    fun inFromBottomAnimation(): Animation {
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f)
        animation.duration = 300
        return animation
    }

    /**
     * Slides a view from its place to one parent height above in 300 ms.
     */
    fun outToTopAnimation(): Animation {
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f)
        animation.duration = 300
        return animation
    }

    private fun showFileChooser() {
        // Any MIME type is accepted, but only openable content; without an app that can pick a
        // file, a toast is shown instead.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, "选择配置文件"), REQUEST_FILE_CHOOSER)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "请先安装文件管理器", Toast.LENGTH_SHORT).show()
        }
    }

    private fun readContentFromUri(uri: Uri) {
        // From Android 13 a chosen file needs no storage permission.
        val granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Without the permission a request is started, and the callback still runs at once with
        // false.
        if (!granted) {
            reqPermission(this)
        }
        ReadUriPermissionCallback(this, uri).call(granted)
    }

    /**
     * Asks for the camera permission when it is missing, then hands the current state to
     * ScanPermissionCallback. It returns true in every case.
     */
    fun importQRcode(requestCode: Int): Boolean {
        val granted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            reqPermission(this)
        }
        ScanPermissionCallback(this, requestCode).call(granted)
        return true
    }

    fun importConfigViaSub(): Boolean {
        // Each subscription with a non-empty URL is imported on a background thread through
        // doAsync; entries without a URL are skipped.
        for (sub in AngConfigManager.configs.subItem) {
            if (sub.url != "") {
                doAsync(ImportSubscriptionBlock(this, sub.url, sub.id))
            }
        }
        return true
    }

    fun importConfigCustomUrlClipboard() : Boolean {
        // An empty clipboard stops here with a toast and false; otherwise the text must pass URL
        // validation.
        val url = clipboardText()
        if (url == "") {
            Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
            return false
        }
        return importConfigCustomUrl(url)
    }

    fun importConfigCustomLocal(): Boolean {
        showFileChooser()
        return true
    }

    fun importConfigCustomClipboard()
            : Boolean {
        val config = clipboardText()
        if (config == "") {
            Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
            return false
        }
        importCustomizeConfig(config)
        return true
    }

    fun importBatchConfig(server: String?, subid: String = "") {
        // The count is how many configs were imported. With 3 the toast reads "成功导入3个配置" after a
        // latency test of all entries starts; 0 reports failure.
        val count = AngConfigManager.importBatchConfig(server, subid)
        if (count > 0) {
            adapter.testAllTcping()
            Toast.makeText(this, "成功导入" + count + "个配置", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun importConfigCustomUrl(url: String?): Boolean {
        // URLUtil.isValidUrl returns false for null and empty input, so the !! below only runs on
        // a non-null url.
        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(this, "无效的配置地址", Toast.LENGTH_SHORT).show()
            return false
        }
        doAsync(ImportCustomUrlBlock(this, url!!))
        return true
    }

    fun importCustomizeConfig(server: String?) {
        // A result of 0 means success here; any other value reports failure.
        if (AngConfigManager.importCustomizeConfig(server) == 0) {
            adapter.notifyDataSetChanged()
            Toast.makeText(this, "自定义配置导入成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun importClipboard()
            : Boolean {
        val clipboard = clipboardText()
        if (clipboard == "") {
            Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
            return false
        }
        importBatchConfig(clipboard)
        return true
    }

    private fun proxy_mode(){
        // The label follows the stored routing mode: "0" global, otherwise smart ("3").
        if (AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", "3") == "0") {
            proxyMode.text = "全局加速"
        } else {
            proxyMode.text = "智能加速"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Each handled menu item returns true to mark the selection as consumed; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.import_qrcode -> {
            importQRcode(REQUEST_SCAN)
            true
        }
        R.id.import_clipboard -> {
            importClipboard()
            true
        }
        R.id.import_local -> {
            importConfigCustomLocal()
            true
        }
        R.id.sub_update -> {
            importConfigViaSub()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here; the task moves to the back instead of the activity finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false)
            // 点击返回键的回调
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // After the user grants VPN access, startV2Ray runs again; prepare then returns null
            // and the service starts.
            REQUEST_CODE_VPN_PREPARE ->
                if (resultCode == RESULT_OK) startV2Ray()
            REQUEST_SCAN, REQUEST_SCAN_URL -> {
                    if (resultCode == RESULT_OK) {
                        // A scan result is tried in two ways: as config text in the SCAN_RESULT
                        // extra, and as a content Uri in the result's data.
                        importBatchConfig(
                            data?.getStringExtra("SCAN_RESULT"), "")
                    }
                    if (resultCode == RESULT_OK) {
                        data?.data?.let { uri ->
                            readContentFromUri(uri)
                        }
                    }
                }
            REQUEST_FILE_CHOOSER -> {
                    if (resultCode == RESULT_OK) {
                        data?.data?.let { uri ->
                            readContentFromUri(uri)
                        }
                    }
            }

        else -> {
            }
        }
    }

    /**
     * Chooses the notice text from the connection state, the launch extra "key" and the stored
     * ever_download count. It then either acts on a visible notice or slides a hidden one in. A
     * key of 3 forces the plain notice text.
     */
    fun showNotice(){

        if(AngConfigManager.isRunning()){
            notice_message.setText(R.string.notice_message2)
        }else{
            notice_message.setText(R.string.notice_message)
        }

        val key = intent.getExtras()
        if(key != null){
            val ops = key.getInt("key", 0)
            if(ops == 3){
                notice_message.setText(R.string.notice_message)
            }else{
                val sharedPreferences = getSharedPreferences("MODEL", Context.MODE_PRIVATE)
                val ever_download = sharedPreferences.getInt("ever_download", 0)

                if(isRunning){
                    if(ever_download > 0){
                        notice_message.setText(R.string.notice_message2)
                    }
                }else{
                    if(ever_download > 0){
                        notice_message.setText(R.string.notice_message)
                    }
                }
            }
        }

        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 100

        // A visible notice with allow_connect set toggles the connection directly.
        if(notice_bg.visibility == View.VISIBLE){
            if(allow_connect){
                if(AngConfigManager.isRunning()){
                    toggle()
                }else{
                    toggle()
                }
            }else{
                // When the plain notice is closed, allow_connect is set, a warning is shown at
                // most once a day, and last_checkconnect is stamped with today. Because of that
                // stamp, the check below does not start a connection in this same call.
                if(notice_message.text == getString(R.string.notice_message)){
                    allow_connect = true
                    if(!CommUrlApi.isToday(this, "last_notice_warning")){
                        CommUrlApi.doWhiteListWarning(this)
                    }
                    CommUrlApi.setLocalKV(this, "last_checkconnect", CommUrlApi.getToday())
                }
                notice_bg.setVisibility(View.GONE)
                notice_bg.visibility = View.GONE
                if(!CommUrlApi.isToday(this,"last_checkconnect")){
                    if(!isRunning){
                        toggle()
                    }
                }
            }
        }else if(notice_bg.visibility == View.GONE){
            val animation = AnimationSet(true)

            // The text moves from one of its own heights below to four heights above its place
            // over 300 ms, while fading in over 100 ms.
            val translateAnimation = TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, -4f)

            translateAnimation.setDuration(300)
            animation.addAnimation(translateAnimation)
            animation.addAnimation(fadeIn)

            notice_bg.setVisibility(View.VISIBLE)
            notice_message.setAnimation(animation)
            allow_connect = true
        }
    }

    /**
     * Requests camera and storage access together under request code 0; the cast requires a
     * MainActivity.
     */
    fun reqPermission(context: Context){
        (context as MainActivity).requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), 0)
    }

    /**
     * Holds the activity only through a SoftReference. Once it is collected, get() returns null
     * and the ?. calls below do nothing. Keys 11 and 31 mean connected, with a success toast for
     * 31. Keys 12, 32 and 41 mean stopped, with a failure toast for 32. A missing key reads as 0
     * and is ignored.
     */
    private class ReceiveMessageHandler(activity: MainActivity) : BroadcastReceiver() {
        internal var mReference: SoftReference<MainActivity> = SoftReference<MainActivity>(activity)

        override fun onReceive(ctx: Context?, intent: Intent?) {
            val activity = mReference.get()
            val key = intent?.getIntExtra("key", 0)
            if (key == 11) {
                activity?.isRunning = true
                activity?.changeState(activity.isRunning)
            } else if (key == 12) {
                activity?.isRunning = false
                activity?.changeState(activity.isRunning)
            } else if (key == 31) {
                if (activity != null) {
                    Toast.makeText(activity, R.string.toast_services_success, Toast.LENGTH_SHORT).show()
                }
                activity?.isRunning = true
                activity?.changeState(activity.isRunning)
            } else if (key == 32) {
                if (activity != null) {
                    Toast.makeText(activity, R.string.toast_services_failure, Toast.LENGTH_SHORT).show()
                }
                activity?.isRunning = false
                activity?.changeState(activity.isRunning)
            } else if (key == 41) {
                activity?.isRunning = false
                activity?.changeState(activity.isRunning)
            }
        }
    }

    /**
     * Returns "" when there is no clip, the clip has no item, or the first item has no text.
     */
    private fun clipboardText(): String {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
    }

    /**
     * Converts dp to whole pixels, truncating: 10.5 dp at density 2 gives 21 px.
     */
    private fun px(dp: Double): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /** Sizes in dp, as the screens compute them from the display metrics. */
    private fun lp(left: Double, top: Double, width: Double, height: Double): FrameLayout.LayoutParams {
        // Gravity LEFT with margins places the view from the parent's top-left corner. Callers may
        // replace the gravity afterwards, as tab_init does with BOTTOM and loading_box with
        // CENTER.
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        params.leftMargin = px(left)
        params.topMargin = px(top)
        params.width = px(width)
        params.height = px(height)
        return params
    }

    /**
     * The size is applied in sp through TextView.textSize; the text is centred in the label's box.
     */
    private fun label(str: String, size: Double, color: String): TextView {
        val text = TextView(this)
        text.text = str
        text.setTextColor(Color.parseColor(color))
        text.textSize = size.toFloat()
        text.gravity = Gravity.CENTER
        return text
    }

    /**
     * The radius is given in dp and converted to pixels.
     */
    private fun rounded(color: String, radius: Double): GradientDrawable {
        val shape = GradientDrawable()
        shape.cornerRadius = px(radius).toFloat()
        shape.setColor(Color.parseColor(color))
        return shape
    }

    /** A hidden full-screen dimmed panel over what was added before it; it takes the touches. */
    private fun overlay(): FrameLayout {
        val panel = FrameLayout(this)
        // An alpha of 160 out of 255 dims what lies beneath without hiding it.
        panel.setBackgroundColor(Color.argb(160, 0, 0, 0))
        panel.visibility = View.GONE
        panel.isClickable = true
        addContentView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return panel
    }

    /** The spinner box of the loading panels, as LineActivity's; returns its text. */
    private fun loading_box(panel: FrameLayout, str: String): TextView {
        val x = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val box = FrameLayout(this)
        // The box is a square, 30% of the screen width on each side, centred in the panel.
        box.background = rounded("#678797", x * 0.02)
        val params = lp(0.0, 0.0, x * 0.3, x * 0.3)
        params.gravity = Gravity.CENTER
        panel.addView(box, params)
        val icon = ImageView(this)
        icon.setBackgroundResource(R.drawable.loading)
        // The spinner turns about its own centre once every 500 ms without end.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 500
        rotate.repeatCount = Animation.INFINITE
        rotate.fillAfter = true
        icon.startAnimation(rotate)
        box.addView(icon, lp(x * 0.1, x * 0.06, x * 0.1, x * 0.1))
        val text = label(str, x * 0.035, "#FFFFFF")
        box.addView(text, lp(0.0, x * 0.18, x * 0.3, x * 0.1))
        return text
    }

    /**
     * Thin forwarders to CommUrlApi's key-value store, so code in this class can write
     * setLocalKV(this, key, value).
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        CommUrlApi.setLocalKV(context, key, value)
    }

    fun getLocalKV(context: Context, key: String):String {
        return CommUrlApi.getLocalKV(context, key)
    }
}
