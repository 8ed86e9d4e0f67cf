/*
 * Keeps one app-wide instance and watches every activity's start and stop to tell when the app
 * goes to the background and comes back. A counter of started activities drives this. When the
 * counter reaches zero, the app is marked as in the background, and the next start takes the
 * return path. That path refreshes stored state through CommUrlApi and may fetch a notice in a
 * background task. For non-VIP users it may also open LoadingActivity with the id of an entry
 * whose cached file exists. The notice task reads and writes string keys in one private
 * preferences file and sets the shared notice flag.
 */
package com.renlebex.hd100

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.renlebex.hd100.ui.CommUrlApi
import com.renlebex.hd100.ui.LoadingActivity
import com.renlebex.hd100.util.AngConfigManager

import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlin.text.Charsets

import me.dozen.dpreference.DPreference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AngApplication : Application() {
    companion object {
        const val PREF_LAST_VERSION = "pref_last_version"
        /**
         * Set in onCreate; because it is lateinit, reading it before then throws.
         */
        lateinit var application: AngApplication
    }

    /** The dialogs that CommUrlApi.build_alert / build_alert2 left showing. */
    val alertViews: ArrayList<View> = ArrayList()

    /**
     * Detaches each stored view from its parent, if it has one, then empties the list so the same
     * views are not removed again.
     */
    fun clearAlert() {
        for (view in alertViews) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
        alertViews.clear()
    }

    /**
     * Built on first use, over the preferences file named after the package plus "_preferences".
     */
    val defaultDPreference: DPreference by lazy {
        DPreference(this, packageName + "_preferences")
    }

    /**
     * True when the stored version number differs from the one checked in onCreate, which includes
     * a fresh install where nothing is stored; only onCreate sets it.
     */
    var firstRun: Boolean = false
        private set

    /**
     * Number of activities started and not yet stopped; 0 means none is visible.
     */
    private var appCount = 0
    /**
     * Set by leaveApp and cleared by back2App, so the return path runs once per trip to the
     * background.
     */
    private var isRunInBackground = false

    /**
     * Epoch seconds of the last notice fetch; starting at 0 lets the first check pass.
     */
    private var lastLoadNotice = 0
    /**
     * Order matters here: the VIP and interval checks return early, which skips the ad screen but
     * not the notice fetch and interval refreshes placed above them.
     */
    private fun back2App(activity: Activity){
        isRunInBackground = false;

        CommUrlApi.setLocalKV(this, "show_expired", "1")
        val timeint = (System.currentTimeMillis() / 1000).toInt()

        // Allows at most one notice fetch per 300 seconds, shared with onActivityCreated; for
        // example, after a fetch at 1000 the next runs at 1300 or later.
        if(lastLoadNotice + 300 <= timeint){
            lastLoadNotice = timeint
            NoticeTask().execute(activity)
        }

        CommUrlApi.getMyInfoInterval(this);
        CommUrlApi.getUpdateInterval(this);

        //判断是否vip，当vip不为1时才能初始化过渡
        val isVip = CommUrlApi.isVip(this)
        if(isVip){
            return
        }
        //判断是否过渡
        var reloadInt = 1 * 60
        // A stored value replaces the 60-second default, so it must parse as an integer.
        val timeReloadInt = CommUrlApi.getLocalKV(this,"reload_interval")
        if(timeReloadInt != ""){
            reloadInt = timeReloadInt.toInt()
        }
        // lastReloadAd is set when the ad screen opens, so the next one waits reloadInt seconds.
        if(lastReloadAd + reloadInt > timeint){ //返回时未达到过渡时间间隔
            // For example, with reloadInt 60 and lastReloadAd 1000, a return at 1059 stops here
            // and one at 1060 goes on.
            return
        }
        //判断是否开启过渡，无需vip
        val reloadAd = CommUrlApi.getLocalKV(this,"reload_ad")
        Log.e("TAG", "reload:" + reloadAd)
        // Written as "1" whenever this point is reached, whether or not reload_ad is on.
        CommUrlApi.setLocalKV(this, "ads_mode", "1")
        // reload_ad must be a non-empty integer, and 0 turns the screen off.
        if(reloadAd != "" && reloadAd.toInt() != 0){
            //判断广告是否可用
            val timeAds = CommUrlApi.getLocalKV(this,"ads_loops")
            var loopId:String = ""
            // No ad list stored yet reads as an empty list, and no screen is launched.
            val jsonArrayAds = JSONArray(timeAds.ifEmpty { "[]" })
            if(jsonArrayAds.length() > 0){
                // Picks the first entry whose file cacheDir/blackhole/ads_<id> exists; if none
                // exists, loopId stays empty.
                for (i in 0..jsonArrayAds.length()-1){
                    val jsonAdObj = JSONObject(jsonArrayAds.get(i).toString())
                    val adPath =  this.cacheDir.toString() + File.separator + "blackhole" + File.separator + "ads_" + jsonAdObj.get("id");

                    val destFile: File = File(adPath)
                    if(!destFile.exists()){
                        if(i == jsonArrayAds.length() - 1){
                            break
                        }
                    }else{
                        loopId = jsonAdObj.get("id").toString()
                        break
                    }
                }
            }
            // lastReloadAd moves only when the screen actually opens, so a missing file does not
            // start a new wait.
            if(loopId != ""){
                lastReloadAd = timeint
                val intent = Intent(activity, LoadingActivity::class.java)
                intent.putExtra("loopId", loopId)
                activity.startActivity(intent)
            }
            Log.e("TAG", "back2app id:" + loopId)
        }
    }

    /**
     * The start and stop counting registered here is what calls leaveApp and back2App.
     */
    private fun initBackgroundCallBack() {
        this.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Each newly created activity may also start a notice fetch, under the same 300-second
            // limit as back2App.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val timeint = (System.currentTimeMillis() / 1000).toInt()

                if(lastLoadNotice + 300 <= timeint){
                    lastLoadNotice = timeint
                    NoticeTask().execute(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // Counted before the check, so the count is already correct when back2App runs.
                appCount++
                if(isRunInBackground){
                    // app 从后台唤醒，进入前台
                    back2App(activity)
                }
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                // Reaching 0 means the last visible activity stopped, as on pressing Home; when
                // moving between activities the next one starts before the previous stops, so the
                // count stays above 0.
                appCount--
                if(appCount == 0){
                    //app. 进入后台
                    leaveApp(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

        })
    }

    /**
     * Marks the app as in the background so the next onActivityStarted takes the return path, and
     * refreshes the same two intervals as back2App.
     */
    private fun leaveApp(activity: Activity){
        isRunInBackground = true
        CommUrlApi.getMyInfoInterval(activity);
        CommUrlApi.getUpdateInterval(activity);
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so code called later can reach the instance through the companion.
        application = this

        // A missing or different stored value counts as a first run; the value is then written, so
        // later launches are not first runs until the number in this check changes.
        firstRun = (PreferenceManager.getDefaultSharedPreferences(this)?.getInt(PREF_LAST_VERSION, 0) ?: 0) != 4061121
        if (firstRun) {
            PreferenceManager.getDefaultSharedPreferences(this)?.edit()?.putInt(PREF_LAST_VERSION, 4061121)?.apply()
        }

        AngConfigManager.inject(this)
        initBackgroundCallBack()
    }

    /**
     * The activity passed to execute becomes the context; nothing is fetched if api_notice is
     * empty, and onPostExecute ignores the result.
     */
    class NoticeTask  : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj : JSONObject;
        lateinit var context: Context
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            val notice_api: String = getLocalKV(context, "api_notice")
            Log.e("TAG", "api_notice:" + notice_api)
            if(notice_api!=""){
                getUpdate(params[0],notice_api)
            }
            return ""
        }

        override fun onPostExecute(result: String) {
        }

        override fun onPreExecute() {
        }

        /**
         * The two branches format differently: the formatter pads month and day to two digits and
         * the Calendar branch does not, so month 3 gives "03" in one and "3" in the other.
         */
        fun getToday():String{
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat("yyyy-MM-dd").format(Date())
            } else {
                val cal = Calendar.getInstance()
                // Calendar.MONTH is zero-based
                cal.get(Calendar.YEAR).toString() + "-" + (cal.get(Calendar.MONTH) + 1).toString() + "-" + cal.get(Calendar.DAY_OF_MONTH).toString()
            }
        }


        /**
         * Returns the id cached under SUB_UNICODE; the first call builds it from ANDROID_ID
         * followed by Build.SERIAL and stores it with commit, so later calls return the same
         * value.
         */
        fun getUniqueId(context: Context):String{
            val sp = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            val unique_id: String = sp.getString("SUB_UNICODE", "")!!
            if (unique_id.equals("")) {
                //生成唯一id
                val new_id: String
                new_id = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                ) + Build.SERIAL
                val editor = sp.edit()
                editor.putString("SUB_UNICODE", new_id)
                editor.commit()
                return new_id
            } else {
                return unique_id
            }
        }

        /**
         * Throws if the package is not found; the version name becomes the ver parameter of each
         * notice request.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun getVersionName(context: Context): String {
            val packageManager: PackageManager = context.getPackageManager()
            val packageInfo: PackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0)
            return packageInfo.versionName!!
        }

        /**
         * Returns "" when setInstallTime has never been called.
         */
        fun getInstallTime(context: Context):String{
            val sp = context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            );
            return sp.getString("SUB_INSTALL_TIME", "")!!
        }

        fun setInstallTime(context: Context, install_time: String){
            val editor = context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            ).edit()
            editor.putString("SUB_INSTALL_TIME", install_time)
            editor.commit()
        }

        /**
         * Writes synchronously with commit into the same file that getLocalKV reads, so a read
         * right after sees the value.
         */
        fun setLocalKV(context: Context, key: String ,value: String){
            val editor = context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            ).edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * Returns "" for a missing key, which callers treat as not set.
         */
        fun getLocalKV(context: Context, key: String):String{
            val sp = context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            );
            return sp.getString(key, "")!!
        }

        /**
         * Builds a GET URL from the given base plus version, device id, the two stored codes and
         * install time, then reads the whole body as UTF-8. Returns the body, or "" when it is not
         * valid JSON.
         */
        fun getUpdate(context: Context, update_domain: String): String {
            var response :String = ""

            //生成url：
            val version = getVersionName(context)
            val deviceid = getUniqueId(context)
            val code = getLocalKV(context, "code")
            val recomm_code = getLocalKV(context, "recomm_code")
            val install_time = getInstallTime(context)
            var update_api = update_domain + "?platform=android&ver=" + version + "&deviceid=" + deviceid + "&code=" + code + "&recomm_code=" + recomm_code + "&f=" + install_time

            Log.e("TAG", update_api)

            try {
                val url = URL(update_api)
                // Any failure here is printed and leaves response empty.
                response = url.readBytes().toString(Charsets.UTF_8)
                Log.e("TAG", response)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // An empty response, including one left after a network failure, skips all parsing.
            // A missing field reads as "" and is not stored.
            if(response.length > 0){
                try {
                    // Invalid JSON returns "" before any key is stored.
                    jsonObj = JSONObject(response)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return "";
                }
                if(jsonObj.optString("result") != ""){
                    setLocalKV(context,"notice_result",jsonObj.optString("result"))
                }

                if(jsonObj.optString("id") != ""){
                    // A new id, or the first one seen, sets isNeedShowNotice; the id is stored
                    // afterwards, so the same id does not set it again.
                    val pre_notice_id : String = getLocalKV(context,"notice_id")
                    if(pre_notice_id != jsonObj.optString("id")){
                        isNeedShowNotice = true
                        Log.e("TAG", "needShowNotice")
                    }
                    setLocalKV(context,"notice_id",jsonObj.optString("id"))
                }
                if(jsonObj.optString("action") != ""){
                    setLocalKV(context,"notice_action",jsonObj.optString("action"))
                }
                if(jsonObj.optString("message") != ""){
                    CommUrlApi.setLocalKV(context,"notice_message",jsonObj.optString("message"))
                }
            }
            return response
        }
    }
}
