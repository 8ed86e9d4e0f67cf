package com.renlebex.hd100.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.AsyncTask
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
import android.view.animation.TranslateAnimation
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.renlebex.hd100.AngApplication
import com.renlebex.hd100.R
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

import org.json.JSONException
import org.json.JSONObject

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        TODO()
    }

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
    private val handler = Handler()

    val adapter: MainRecyclerAdapter by lazy {
        TODO()
    }

    private lateinit var mMsgReceive: BroadcastReceiver
    private lateinit var mItemTouchHelper: ItemTouchHelper
    var need_update: Boolean = true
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

    private var isWaitingCheckNodeAlive: Boolean = false
    var timer_run = 0
    var selectTabIndex = 1
    var lastExpireTime = 0
    var timetick_count = 0
    var timetick_all = 7200
    var timetick_remain = 0
    var timetick_cooldown = 60
    private var ticket_updateui = 0

    var timer: Timer = Timer()

    var task: TimerTask = object : TimerTask() {
        override fun run() {
            timer_handler.sendEmptyMessage(101)
        }
    }

    companion object {
        private const val TAG = "LeitingMainActivity"

        private const val REQUEST_CODE_VPN_PREPARE = 0
        private const val REQUEST_SCAN = 1
        private const val REQUEST_FILE_CHOOSER = 2
        private const val REQUEST_SCAN_URL = 3
    }

    var _this: MainActivity = this
    var timer_handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg != null) {
                if (msg.what == 101) {
                    _this.UpdateUI()
                }
            }
        }
    }

    fun UpdateProgress(value: Int) {
        TODO()
    }

    fun UpdateUI() {
        TODO()
    }

    fun init_ads() {
        TODO()
    }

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
            fullPathName = (params.downPath + params.downName)
            _this = params._this

            if(File(fullPathName).exists()){
                File(fullPathName).delete()
            }
            Log.e("TAG", params.downUrl)

            hDown?.download(params.downUrl, params.downPath, params.downName,
                fun(value : Int) {
                    publishProgress(value)
                }
            )
            return ""
        }

        override fun onPostExecute(result: String) {
            if(File(fullPathName).exists()){
                _this.installApk(fullPathName)
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            Log.e("Apk Download : " , values[0].toString())
            _this.UpdateProgress(values[0] ?: 0)
        }
    }

    class FileUtils {
        companion object {

            var SDPATH = ""

            fun isFileExist(fileName: String): Boolean {
                val file = File(SDPATH + fileName)
                val exist = file.exists()
                return exist
            }

            fun creatFileOnSD(fileName: String): File {
                val file = File(SDPATH + fileName)
                file.parentFile.mkdirs()
                if (file.isFile) {
                    file.delete()
                }

                Log.e("TAG", SDPATH + fileName)

                file.createNewFile()
                return file
            }

            fun creatDirOnSD(dirName: String): File {
                val file = File(SDPATH + dirName)
                Log.e("TAG", SDPATH + dirName)
                file.mkdir()
                return file
            }

            fun writData2SDFromInputStream(
                fileSize: Int,
                path: String,
                fileName: String,
                inputstream: InputStream,
                callback: (Int) -> Unit
            ): Int {

                var tmpFile: File? = null

                try {
                    tmpFile = creatDirOnSD(path)
                    if(isFileExist(path)){
                        Log.e("TAG", "dir exist")
                    }else{
                        Log.e("TAG", "dir not exist")
                    }

                    var dltPath = path + fileName + ".tmp"
                    if(isFileExist(dltPath)){
                        var dltFile = File(dltPath)
                        dltFile.delete()
                    }

                    tmpFile = creatFileOnSD(dltPath)
                    val output = FileOutputStream(tmpFile)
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
                    output.flush()
                    output.close()
                    Log.e("TAG", "download complete : " + fileSize  +" == " + total) //下载完成
                    if(fileSize == total){
                       var  fileFinal = File(path + fileName)
                        if (fileFinal.exists()){
                        }else{
                            tmpFile.renameTo(fileFinal)
                            return 1
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return 0
                }
                return 0
            }
        }
    }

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

            if(FileUtils.isFileExist(path + fileName)){
                Log.e("TAG", "Exist download file : " + path +  fileName + " ：" + File(path + fileName).length() )
                Log.e("TAG", path + fileName)
                return FILEEXIST
            }

            val url = URL(urlStr)
            val conn = url.openConnection()
            conn.connect()
            conn.getInputStream()
            val fileSize = conn.getContentLength()
            if (fileSize <= 0) {
                try {
                    throw RuntimeException("无法获知文件大小 ")
                } catch (e: Exception) {
                    e.printStackTrace()
                    return DOWNLOADFAIL
                }

            }
            val indu: InputStream
            try {
                indu = getInputStreamFromUrl(urlStr)
                Log.e("TAG", "downloading...")
                if(FileUtils.writData2SDFromInputStream(fileSize, path, fileName, indu, callback) == 0){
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

        fun getInputStreamFromUrl(urlStr: String): InputStream {
            val url = URL(urlStr)
            val con = url.openConnection()
            val input = con.inputStream
            return input
        }
    }

    class ImgDownTask: AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String?): String {

            val param = params[0]!!
            val paramsList = param.split("####")
            if(paramsList.size != 3){
                Log.e("TAG", "downtask parse error")
                return ""
            }

            try {
                val ht = HttpDownloader()
                var floder = paramsList[0]
                var fileName = paramsList[1]
                var url = paramsList[2]
                ht.download(url, floder, fileName, fun(value: Int) {
                })

            }catch (e: Exception){
            }

            return ""
        }

        override fun onPostExecute(result: String) {
        }
    }

    class NodeTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this: MainActivity

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as MainActivity
            return CommUrlApi.getNode(context)
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if(result != ""){
                CommUrlApi.setLocalKV(context, "init_node", "2")
                CommUrlApi.switchNode(context, result)
            }
            _this.init_app()
        }
    }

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
                CommUrlApi.setLocalKV(context, "init_info", "2")
            }
            _this.updateTime()
            _this.init_app()
        }
    }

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
            if(result.length > 0){
                try {
                    val jsonObj = JSONObject(result)
                    if (jsonObj.has("code") && jsonObj.get("code").toString() != "") {
                        if (jsonObj.has("msg") && jsonObj.get("msg").toString() != "") {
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
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                CommUrlApi.build_alert(_this, "提示" , "网络链接错误，请稍后再试" , "确定", fun(){

                })
            }
        }
    }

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
                            CommUrlApi.build_alert(_this, "提示" , jsonObj.get("msg").toString() , "确定", fun(){
                                var ss  = jsonObj.get("code").toString()
                                if(ss.toInt() == 0){
                                    CommUrlApi.InfoTask().execute(_this)
                                    CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToady())
                                }else{
                                    CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToady())
                                }
                            })
                        } else {
                            if(jsonObj.get("code").toString().toInt() == 0){
                                val infoTask = CommUrlApi.InfoTask()
                                infoTask.execute(_this)
                                CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToady())
                            }else{
                                CommUrlApi.setLocalKV(_this, "last_video_reward", CommUrlApi.getToady())
                            }

                        }
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                CommUrlApi.build_alert(_this, "提示" , "网络链接错误，请稍后再试" , "确定", fun(){

                })
            }
        }
    }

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
            return CommUrlApi.getAlive(context, "&n=" + AngConfigManager.currConfigName())
        }

        override fun onPostExecute(result: String) {
            if(result != "1"){
                _this.showNeedLoadingConfig()
            }
            _this.isWaitingCheckNodeAlive = false
        }
    }

    class GridAdapter(context: Context, _res: Int, list: ArrayList<GridItem>) :
        ArrayAdapter<GridItem>(context, _res, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val item = getItem(position)!!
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
            nameText.setTextColor(Color.rgb(255, 255, 255))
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

    class GridItem {
        var id: String = ""
        var name: String = ""
        var icon: String = ""
        var action: String = ""
        var schema: String = ""
        var inapp: Int = 0
    }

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

    class Office {
        var name: String = ""
        var icon: String = ""
        var url: String = ""
        var color: String = ""
        var inapp: Int = 0
    }

    fun doReward(){
        TODO()
    }

    var is_nav_init = false

    var isRunning: Boolean = false

    var isLogin: Boolean = false

    private fun changeState(state:Boolean){
        if(state){
            fab.setImageResource(R.drawable.scramble_del)
            if(allow_connect){
                allow_connect = false
            }

            conn_status.setText("已连接")

            val ss : String  = "网络正常"
            CommUrlApi.updateNotificationMsg(this, ss, true)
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
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        AngApplication.application.clearAlert()
    }

    override fun onBackPressed() {
        TODO()
    }

    override fun onNewIntent(intent: Intent){
        super.onNewIntent(intent)

        if (intent != null && intent!!.getExtras() != null) {
            if(intent!!.getExtras()!!.getInt("key", -1) == 0){
            }
        }
    }

    fun updateTime() {
        TODO()
    }

    fun updateLine(){
        TODO()
    }

    fun startV2Ray() {
        TODO()
    }

    fun toggle() {
    }

    fun do_toggle() {
        TODO()
    }

    fun getDay(_tick: Int):String{
        var dd = ""
        if (_tick / (60 * 60 * 24) > 0){
            dd = (_tick / (60 * 60 * 24)).toString()
        }
        return dd
    }

    fun getDayTicket(_tick: Int):Int{
        var dd = 0
        if (_tick / (60 * 60 * 24) > 0){
            dd = (_tick / (60 * 60 * 24))
        }
        return dd
    }

    fun getTimeStr(time: Int): String {
        TODO()
    }

    fun layout_time(){
        TODO()
    }

    fun layout_init(){
        TODO()
    }

    fun showNeedLoadingConfig(){
        TODO()
    }

    fun showMainExpired(){
        TODO()
    }

    fun autoupdate_init(){
        TODO()
    }

    class ApkDownParams{
        lateinit var _this: MainActivity
        lateinit var downPath: String
        lateinit var downName: String
        lateinit var downUrl: String
    }

    fun installApk(filePath: String){
        val apkUri = Uri.fromFile(File(filePath))
        val install = android.content.Intent(android.content.Intent.ACTION_VIEW)
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(install)
    }

    fun init_app():Boolean {
        TODO()
    }

    fun showLoading(str: String){
        TODO()
    }

    fun hideLoading(){
        TODO()
    }

    fun nav_init():Boolean{
        TODO()
    }

    fun tab_init() {
        TODO()
    }

    fun notice_init(){
        TODO()
    }

    fun loading_layout(){
        TODO()
    }

    fun node_init():Boolean{
        TODO()
    }

    fun inFromBottomAnimation(): Animation {
        TODO()
    }

    fun outToTopAnimation(): Animation {
        TODO()
    }

    private fun showFileChooser() {
        TODO()
    }

    private fun readContentFromUri(uri: Uri) {
        TODO()
    }

    fun importQRcode(requestCode: Int): Boolean {
        TODO()
    }

    fun importConfigViaSub(): Boolean {
        TODO()
    }

    fun importConfigCustomUrlClipboard() : Boolean {
        TODO()
    }

    fun importConfigCustomLocal(): Boolean {
        TODO()
    }

    fun importConfigCustomClipboard()
            : Boolean {
        TODO()
    }

    fun importBatchConfig(server: String?, subid: String = "") {
        TODO()
    }

    fun importConfigCustomUrl(url: String?): Boolean {
        TODO()
    }

    fun importCustomizeConfig(server: String?) {
        TODO()
    }

    fun importClipboard()
            : Boolean {
        TODO()
    }

    private fun proxy_mode(){
        TODO()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false)
            // 点击返回键的回调
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_VPN_PREPARE ->
                startV2Ray()
            REQUEST_SCAN, REQUEST_SCAN_URL -> {
                    if (resultCode == RESULT_OK) {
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

    fun showNotice(){

        if(AngConfigManager.isRunning() == true){
            notice_message.setText(R.string.notice_message2)
        }else{
            notice_message.setText(R.string.notice_message)
        }

        val intent = intent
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

        if(notice_bg.visibility == View.VISIBLE){
            if(allow_connect){
                if(AngConfigManager.isRunning()){
                    toggle()
                }else{
                    toggle()
                }
            }else{
                if(notice_message.text == getString(R.string.notice_message)){
                    allow_connect = true
                    if(!CommUrlApi.isToady(this, "last_notice_warning")){
                        CommUrlApi.doWhiteListWarning(this)
                    }
                    CommUrlApi.setLocalKV(this, "last_checkconnect", CommUrlApi.getToady())
                }
                notice_bg.setVisibility(View.GONE)
                notice_bg.visibility = View.GONE
                if(!CommUrlApi.isToady(this,"last_checkconnect")){
                    if(!isRunning){
                        toggle()
                    }
                }
            }
        }else if(notice_bg.visibility == View.GONE){
            val animation = AnimationSet(true)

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

    fun reqPermission(context: Context){
        TODO()
    }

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
                    val toast = Toast.makeText(activity, R.string.toast_services_success, Toast.LENGTH_SHORT)
                    toast.show()
                }
                activity?.isRunning = true
                activity?.changeState(activity.isRunning)
            } else if (key == 32) {
                if (activity != null) {
                    val toast = Toast.makeText(activity, R.string.toast_services_failure, Toast.LENGTH_SHORT)
                    toast.show()
                }
                activity?.isRunning = false
                activity?.changeState(activity.isRunning)
            } else if (key == 41) {
                activity?.isRunning = false
                activity?.changeState(activity.isRunning)
            }
        }
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        TODO()
    }

    fun getLocalKV(context: Context, key: String):String {
        TODO()
    }
}
