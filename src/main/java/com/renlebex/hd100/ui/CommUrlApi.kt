/*
 * Talks to the app's backend over HTTP, keeps the app's state in one SharedPreferences store and
 * draws the in-app alert dialogs. Every request goes through build_url, which appends
 * getCommParams (device id, version, codes, install time, token when logged in), then through
 * request, which returns "" on any failure. callApi picks a host with getApiDomain and, only when
 * no api_domain is stored, retries the backup hosts in order. JSON answers are flattened into the
 * store by storeAnswer, and isLogin, isVip and endtime read from it. Alerts are overlays added to
 * the activity's content view; they are registered in the application's alertViews and removed by
 * click listeners that share the overlay through a Ref.
 */
package com.renlebex.hd100.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.renlebex.hd100.AngApplication
import com.renlebex.hd100.service.V2RayVpnService
import com.renlebex.hd100.util.AngConfigManager

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject

object CommUrlApi {
    /** The parameters every request carries, and the user token once logged in. */
    fun getCommParams(context: Context): String {
        // enc percent-encodes each value, so a stored '&' or '=' cannot split a parameter; an
        // unset key encodes as an empty value.
        fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
        // With nothing stored yet, code, recomm_code and f go out empty
        // ("&code=&recomm_code=&f="); getUniqueId may write the device id into the store on its
        // first call.
        var params = "platform=android&ver=" + enc(getVersionName(context)) + "&deviceid=" + enc(getUniqueId(context)) +
            "&code=" + enc(getLocalKV(context, "code")) + "&recomm_code=" + enc(getLocalKV(context, "recomm_code")) +
            "&f=" + enc(getInstallTime(context))
        // The token is sent only while one is stored; logout empties it, so later requests go
        // without it.
        if (isLogin(context)) {
            params += "&token=" + enc(getLocalKV(context, "user_token"))
        }
        return params
    }

    /** The stored `api_domain` setting, else one of the primary hosts. */
    fun getApiDomain(context: Context): String {
        // A stored api_domain always wins, and callApi then also skips the backup hosts.
        val domain = getLocalKV(context, "api_domain")
        if (domain != "") {
            return domain
        }
        // Each call draws again, so successive requests can reach different primary hosts; an
        // empty array would make nextInt throw.
        return default_random_domain[Random().nextInt(default_random_domain.size)]
    }

    /** Reads the address (POSTing `post` when given); "" when it can't be reached. */
    private fun request(address: String, post: String?): String {
        try {
            // Callers join raw values (e.g. a node's name); those runs are percent-encoded here.
            val url = address.replace(Regex("[^\\x21-\\x7e]+")) { URLEncoder.encode(it.value, "UTF-8") }
            val conn = URL(url).openConnection() as HttpURLConnection
            // The timeouts are in milliseconds: 10 s to connect and 15 s to read, so one dead host
            // can cost about 25 s before callApi tries the next.
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            if (post != null) {
                conn.requestMethod = "POST"
                // doOutput must be set before outputStream is opened; writing the body sends the
                // request as a POST.
                conn.doOutput = true
                conn.outputStream.use { it.write(post.toByteArray(Charsets.UTF_8)) }
            }
            // The whole body is decoded as UTF-8; a 4xx or 5xx status makes inputStream throw, so
            // an error reply also yields "".
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            Log.e("TAG", "request failed: " + address + " " + e)
            // Every failure, whether a malformed address, a timeout or an HTTP error, becomes "",
            // which callers treat as unreachable.
            return ""
        }
    }

    /** Calls `uri` on the backend; without the `api_domain` setting a failed host falls back to the backup hosts. */
    private fun callApi(context: Context, uri: String, params: String, post: String? = null): String {
        // build_url runs once per host, so the common parameters are rebuilt for each attempt.
        var resp = request(build_url(context, getApiDomain(context) + uri, params), post)
        // The fallback runs only when the first answer is empty and no api_domain is stored; with
        // the three backup hosts listed, a request makes at most four attempts.
        if (resp == "" && getLocalKV(context, "api_domain") == "") {
            for (domain in default_backup_domain) {
                resp = request(build_url(context, domain + uri, params), post)
                // The loop stops at the first non-empty answer, even when that answer is an error
                // reply.
                if (resp != "") break
            }
        }
        return resp
    }

    fun getInfo(context: Context): String {
        return callApi(context, "/info", "")
    }

    fun getUserInfo(context: Context): String {
        return callApi(context, "/userinfo", "")
    }

    /** Stores what an answer carries under the names the screens read; the account fields under `user_*`. */
    private fun storeAnswer(context: Context, obj: JSONObject) {
        // Example: {"status":0,"level":2,"endtime":12345,"unlimit":"1"} stores user_level="2",
        // user_endtime="12345" and unlimit="1"; every other key keeps its own name.
        val names = mapOf("endtime" to "user_endtime", "level" to "user_level", "username" to "user_nick")
        for (key in obj.keys()) {
            // status and msg describe the reply itself and are not kept.
            if (key == "status" || key == "msg") continue
            // Nested objects and arrays are stored as their JSON text; keys absent from the answer
            // keep their old stored values.
            setLocalKV(context, names[key] ?: key, obj.get(key).toString())
        }
        // LoadingActivity reads its ad settings from its own file store (filesDir/localfs).
        if (obj.has("action")) {
            val dir = File(context.filesDir, "localfs")
            // mkdirs does nothing when the directory already exists, and the file is overwritten
            // on each answer that has an action.
            dir.mkdirs()
            File(dir, "action").writeText(obj.get("action").toString())
        }
    }

    fun updateInfo(context: Context, jsonStr: String): Unit {
        try {
            // An empty or unparsable answer is only logged and nothing is stored, so the old
            // values stay.
            storeAnswer(context, JSONObject(jsonStr))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** Stores the user's info; false only when the server rejects the token. */
    fun updateUserInfo(context: Context, jsonStr: String): Boolean {
        val obj: JSONObject
        try {
            obj = JSONObject(jsonStr)
        } catch (e: JSONException) {
            // An answer that is not JSON, including "" from an unreachable host, counts as
            // success, so a network failure does not end the session.
            return true
        }
        // A missing status reads as 0, which counts as success.
        if (obj.optInt("status", 0) != 0) {
            return false
        }
        storeAnswer(context, obj)
        return true
    }

    fun isLogin(context: Context): Boolean {
        // Logged in means a non-empty user_token; logout sets it to "".
        return getLocalKV(context, "user_token") != ""
    }

    fun endtime(context: Context): Int {
        // A missing or non-numeric value reads as 0, which isVip treats as already expired.
        return getLocalKV(context, "user_endtime").toIntOrNull() ?: 0
    }

    fun getInstallTime(context: Context): String {
        return getLocalKV(context, "SUB_INSTALL_TIME")
    }

    /** A paid level whose end time is still ahead. */
    fun isVip(context: Context): Boolean {
        val level = getLocalKV(context, "user_level").toIntOrNull() ?: 0
        // endtime is in seconds since the epoch, so the clock is divided by 1000 before comparing;
        // for example, level 1 with endtime 0 is not VIP.
        return level > 0 && endtime(context) > System.currentTimeMillis() / 1000
    }

    fun isUnlimit(context: Context): Boolean {
        return getLocalKV(context, "unlimit") == "1"
    }

    external fun bindRecomm(context: Context, recomm: String): String
    external fun sendVerify(context: Context, phone: String): String

    fun doRegister(context: Context, phone: String, verify: String, passwd: String): String {
        // The credentials go in the POST body, while the common parameters still go in the query
        // string.
        return callApi(context, "/register", "", accountForm(phone, verify, passwd))
    }

    fun doLogin(context: Context, phone: String, verify: String, passwd: String): String {
        return callApi(context, "/login", "", accountForm(phone, verify, passwd))
    }

    private fun accountForm(phone: String, verify: String, passwd: String): String {
        return "username=" + URLEncoder.encode(phone, "UTF-8") + "&verify=" + URLEncoder.encode(verify, "UTF-8") +
            "&passwd=" + URLEncoder.encode(passwd, "UTF-8")
    }

    fun logout(context: Context): Unit {
        // Only these account keys are cleared; the device id, install time, api_domain and the
        // rest stay. Values are set to "", which getLocalKV reads the same as a missing key.
        for (key in arrayOf("user_token", "user_nick", "user_level", "level_name", "user_endtime", "unlimit")) {
            setLocalKV(context, key, "")
        }
    }

    /** GET of one of the stored `api_*` addresses with the common parameters. */
    fun getAction(context: Context, action: String): String {
        // action is a full address, not a path, so no host is chosen and there is no backup
        // fallback; build_url adds '?' or '&' as needed.
        return request(build_url(context, action, ""), null)
    }

    /** "1" when the backend knows the node named in `params` (`&n=NAME`), "0" when not, "" unreachable. */
    fun getAlive(context: Context, params: String): String {
        // params is appended raw after the common parameters, so it must begin with '&'; request
        // percent-encodes any spaces or non-ASCII runs in it.
        val resp = callApi(context, "/alive", params)
        try {
            // get throws JSONException when the key is missing or the answer is "", and that maps
            // to ""; a numeric 1 becomes "1" through toString.
            return JSONObject(resp).get("alive").toString()
        } catch (e: JSONException) {
            return ""
        }
    }

    /** The node to connect through, "" when none; the line it belongs to is stored. */
    fun getNode(context: Context): String {
        try {
            val obj = JSONObject(callApi(context, "/node", ""))
            // A missing code reads as 1, a failure, so only an explicit code 0 yields a node.
            if (obj.optInt("code", 1) != 0) {
                return ""
            }
            // optString gives "" for a missing key, so the previous line's values are overwritten
            // rather than kept.
            for (key in arrayOf("area_id", "area_name", "country_id")) {
                setLocalKV(context, key, obj.optString(key))
            }
            // getString throws when node is absent, and the catch turns that into ""; the area
            // keys are already stored by then.
            return obj.getString("node")
        } catch (e: JSONException) {
            return ""
        }
    }

    external fun getLinks(context: Context): String

    /** The backend's answer for the line `area_id`: `{code, msg, node, ...}`. */
    fun getLinks(context: Context, area_id: String): String {
        // area_id is encoded here because callApi appends params verbatim.
        return callApi(context, "/links", "&area_id=" + URLEncoder.encode(area_id, "UTF-8"))
    }

    fun switchNode(context: Context, node: String): Unit {
        AngConfigManager.switchNode(node)
    }

    external fun getRules(context: Context): String

    /** The update answer, stored as `update_need`, `update_version`, `update_message`, `update_action`. */
    fun getUpdate(context: Context): String {
        val resp = callApi(context, "/update", "")
        try {
            // A non-JSON answer returns "" and stores nothing; a valid answer is stored even when
            // it reports an error, with status and msg skipped.
            storeAnswer(context, JSONObject(resp))
        } catch (e: JSONException) {
            return ""
        }
        return resp
    }

    fun getLocalKV(context: Context, key: String): String {
        // One private preferences file holds every key that goes through this pair of methods.
        val sp = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        // Because of the "" default, callers cannot tell a missing key from one set to "".
        return sp.getString(key, "")!!
    }

    fun setLocalKV(context: Context, key: String, value: String): Unit {
        val editor = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        // commit writes synchronously before returning, so the value can be read at once
        // elsewhere; its success flag is ignored.
        editor.commit()
    }

    external fun isAppInit(context: Context): Boolean

    external fun getCommStr(
        context: Context,
        group: String,
        default_domain: String,
        uri: String,
        params: String
    ): String

    /** The first call builds an id from ANDROID_ID plus Build.SERIAL and stores it under "SUB_UNICODE". */
    fun getUniqueId(context: Context): String {
        val id = getLocalKV(context, "SUB_UNICODE")
        if (id != "") {
            return id
        }
        // This runs only while nothing is stored; later calls return the saved value, so the id
        // stays the same until the preferences are cleared.
        val newId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + Build.SERIAL
        setLocalKV(context, "SUB_UNICODE", newId)
        return newId
    }

    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
    }

    /** Refreshes the account in the background at most once every five minutes. */
    fun getMyInfoInterval(context: Context) {
        // Seconds since the epoch as an Int, compared with the file-level lastCheckToken, which
        // starts at 0, so the first call in a process always runs.
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (lastCheckToken + 300 <= now) {
            // The timestamp is set before the task runs, so a failed refresh still waits the full
            // 300 s before the next try.
            lastCheckToken = now
            // execute is called from the main thread and passes context as params[0].
            InfoIntervalTask().execute(context)
        }
    }

    fun getToday(): String {
        // A yyyy-MM-dd string in the device's default time zone; isToday compares such strings for
        // equality.
        return SimpleDateFormat("yyyy-MM-dd").format(Date())
    }

    /** Asks for an update in the background at most once an hour. */
    fun getUpdateInterval(context: Context) {
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Works like getMyInfoInterval but with 3600 s; lastGetUpdate lives only in the process,
        // so a new process asks at once.
        if (lastGetUpdate + 3600 <= now) {
            lastGetUpdate = now
            UpdateTask().execute(context)
        }
    }

    /** Whether the date stored under the key is today's. */
    fun isToday(context: Context, key: String): Boolean {
        return getLocalKV(context, key) == getToday()
    }

    /** The once-a-day warning to let the app run in the background; its date goes under `last_notice_warning`. */
    fun doWhiteListWarning(activity: Activity) {
        // The date is stored before the dialog shows, so even a cancelled warning counts for the
        // day; isToday(activity, "last_notice_warning") is then true until midnight.
        setLocalKV(activity, "last_notice_warning", getToday())
        build_alert2(activity, "提示", "为保证加速不中断，请在系统设置中允许本应用后台运行（加入电池优化白名单）", "取消", "去设置", {}, {
            try {
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        })
    }

    fun updateNotificationMsg(context: Context, msg: String, connected: Boolean) {
        // Only the running VPN service has an ongoing notification to change.
        if (AngConfigManager.isRunning()) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting under the service's own id replaces its notification in place instead of
            // adding a second one.
            manager.notify(V2RayVpnService.NOTIFICATION_ID, V2RayVpnService.buildNotification(context, msg, connected))
        }
    }

    external fun MD5(text: String): String

    external fun decrypt(input: String, key: String): String

    /** Whether some app takes a VIEW of this address (e.g. "weixin://"). */
    fun canOpenUrl(context: Context, action: String): Boolean {
        // resolveActivity is non-null only when some activity matches the intent.
        return Intent(Intent.ACTION_VIEW, Uri.parse(action)).resolveActivity(context.packageManager) != null
    }

    /** The address with the common parameters and `params` (`&k=v...`) added. */
    fun build_url(
        context: Context,
        domain_uri: String,
        params: String
    ): String {
        val sep = if (domain_uri.contains("?")) "&" else "?"
        return domain_uri + sep + getCommParams(context) + params
    }

    fun build_alert(context: Activity, title: String, msg: String, sure: String, sure_callback: () -> Unit): Unit {
        // alertBox fills the Ref and the listener shares it, so a click can remove the overlay
        // that is built afterwards.
        val bg = Ref.ObjectRef<View>()
        val box = alertBox(context, bg, title, msg)
        // One button, 0.8 of the width from the box's left edge, spans the whole box.
        alertButton(context, box, sure, 0.0, 0.8, AlertSureClickListener(bg, sure_callback))
    }

    fun build_alert2(context: Activity, title: String, msg: String, cancel: String, sure: String,  cancel_callback: () -> Unit, sure_callback: () -> Unit): Unit {
        val bg = Ref.ObjectRef<View>()
        val box = alertBox(context, bg, title, msg)
        // Two halves of 0.4 each, cancel on the left and sure on the right, together fill the
        // 0.8-wide box.
        alertButton(context, box, cancel, 0.0, 0.4, Alert2CancelClickListener(bg, cancel_callback))
        alertButton(context, box, sure, 0.4, 0.4, Alert2SureClickListener(bg, sure_callback))
    }

    private fun dp(context: Context, value: Double): Int {
        // Converts dp to pixels for the current density; toInt truncates any fraction.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
    }

    /** The dimmed overlay over the activity with its box, title and message; held in `bg` and known to the application. */
    private fun alertBox(context: Activity, bg: Ref.ObjectRef<View>, title: String, msg: String): FrameLayout {
        // The screen width in dp; every size below is a fraction of it, converted back to pixels
        // by dp. For example, a 360 dp screen gives a 288 x 216 dp box.
        val width = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val overlay = FrameLayout(context)
        overlay.setBackgroundColor(Color.argb(160, 0x00, 0x00, 0x00))
        // The clickable overlay takes every tap, so views beneath cannot be touched and the alert
        // closes only through its buttons.
        overlay.isClickable = true
        context.addContentView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        bg.element = overlay
        // Registered so the application can find open alerts; the click listeners remove it again.
        AngApplication.application.alertViews.add(overlay)

        val box = FrameLayout(context)
        val shape = GradientDrawable()
        shape.cornerRadius = dp(context, width * 0.03).toFloat()
        shape.setColor(Color.parseColor("#274357"))
        box.background = shape
        val boxParams = FrameLayout.LayoutParams(dp(context, width * 0.8), dp(context, width * 0.6))
        boxParams.gravity = Gravity.CENTER
        overlay.addView(box, boxParams)

        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(Color.parseColor("#FFFFFF"))
        // textSize is in sp, so a 360 dp screen gets an 18 sp title.
        titleView.textSize = (width * 0.05).toFloat()
        titleView.gravity = Gravity.CENTER
        box.addView(titleView, FrameLayout.LayoutParams(dp(context, width * 0.8), dp(context, width * 0.12)))

        val msgView = TextView(context)
        msgView.text = msg
        msgView.setTextColor(Color.parseColor("#FCF1DE"))
        // On a 360 dp screen this is 14.4 sp.
        msgView.textSize = (width * 0.04).toFloat()
        msgView.gravity = Gravity.CENTER
        val msgParams = FrameLayout.LayoutParams(dp(context, width * 0.72), dp(context, width * 0.34))
        // The message sits below the 0.12-high title row with a 0.04 margin on each side (0.04 +
        // 0.72 + 0.04 = 0.8, the box's width).
        msgParams.topMargin = dp(context, width * 0.12)
        msgParams.leftMargin = dp(context, width * 0.04)
        box.addView(msgView, msgParams)
        return box
    }

    /** A button along the box's bottom, starting at `left` and `size` wide (parts of the screen width). */
    private fun alertButton(context: Activity, box: FrameLayout, text: String, left: Double, size: Double, listener: View.OnClickListener) {
        val width = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val button = TextView(context)
        button.text = text
        button.setTextColor(Color.parseColor("#15BE78"))
        button.textSize = (width * 0.045).toFloat()
        button.gravity = Gravity.CENTER
        button.setOnClickListener(listener)
        val params = FrameLayout.LayoutParams(dp(context, width * size), dp(context, width * 0.12))
        // Buttons start at 0.48 of the width and are 0.12 tall, so they end at 0.60, the bottom
        // edge of the box.
        params.topMargin = dp(context, width * 0.48)
        params.leftMargin = dp(context, width * left)
        box.addView(button, params)
    }

    external fun getContents(context: Context, domain_uri: String, params: String): String

    /** Opens the address in another app by an implicit VIEW intent. */
    fun openUrl(context: Context, action: String): Unit {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(action))
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; when no
        // app takes the address, startActivity throws ActivityNotFoundException, which is not
        // caught here.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    external fun openMyUrl(context: Context, action: String): Unit

    external fun openWebUrl(context: Activity, title: String, url: String, resultCode: Int): Unit

    /** Opens the address in the app's own WebActivity. */
    fun openCustomUrl(context: Activity, uri: String): Unit {
        context.startActivity(webIntent(context, uri))
    }

    /** As openCustomUrl, for a result under `resultCode`. */
    fun openCustomUrlnew(context: Activity, uri: String, resultCode: Int): Unit {
        context.startActivityForResult(webIntent(context, uri), resultCode)
    }

    private fun webIntent(context: Activity, uri: String): Intent {
        val intent = Intent(context, WebActivity::class.java)
        // WebActivity gets an empty title and the address under "url".
        intent.putExtra("title", "")
        intent.putExtra("url", uri)
        return intent
    }


    /**
     * Fetches the account when a token is stored and the general info otherwise, off the main
     * thread, and stores the answer.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            this.context = context

            var userInfo: String
            val token = CommUrlApi.getLocalKV(context, "user_token")
            if (!token.equals("")) {
                userInfo = getUserInfo(context)
                // The Boolean result is dropped, so a rejected token leaves the stored session in
                // place here, unlike in InfoIntervalTask.
                CommUrlApi.updateUserInfo(context, userInfo)
            } else {
                userInfo = CommUrlApi.getInfo(context)
                CommUrlApi.updateInfo(context, userInfo)
            }
            return userInfo
        }

        override fun onPostExecute(result: String) {
        }
    }

    class UpdateTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            this.context = context
            return getUpdate(context)
        }

        override fun onPostExecute(result: String) {
        }
    }

    /**
     * Started by getMyInfoInterval; besides refreshing, it ends the session and opens the login
     * screen when the server rejects the token.
     */
    class InfoIntervalTask: AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            this.context = context

            val token = CommUrlApi.getLocalKV(context, "user_token")
            var userInfo = ""
            if (!token.equals("")) {
                userInfo = getUserInfo(context)
                // A failed refresh means the session is no longer valid.
                if (!CommUrlApi.updateUserInfo(context, userInfo)) {
                    CommUrlApi.logout(context)
                    // The context comes from the caller and may be the application, so the login
                    // screen opens in a new task.
                    val nextIntent = Intent(context, LoginActivity::class.java)
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(nextIntent)
                }
            } else {
                userInfo = CommUrlApi.getInfo(context)
                CommUrlApi.updateInfo(context, userInfo)
            }
            return userInfo
        }

        override fun onPostExecute(result: String) {
        }

    }
}
