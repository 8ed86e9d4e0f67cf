package com.renlebex.hd100.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask

import org.json.JSONObject

object CommUrlApi {
    external fun getCommParams(context: Context): String

    external fun getApiDomain(context: Context): String
    
    external fun getInfo(context: Context): String
    external fun getUserInfo(context: Context): String
    external fun updateInfo(context: Context, jsonStr: String): Unit

    external fun updateUserInfo(context: Context, jsonStr: String): Boolean

    external fun isLogin(context: Context): Boolean

    external fun endtime(context: Context): Int

    external fun getInstallTime(context: Context): String

    external fun isVip(context: Context): Boolean

    external fun isUnlimit(context: Context): Boolean

    external fun bindRecomm(context: Context, recomm: String): String
    external fun sendVerify(context: Context, phone: String): String
    external fun doRegister(context: Context, phone: String, verify: String, passwd: String): String
    external fun doLogin(context: Context, phone: String, verify: String, passwd: String): String
    external fun logout(context: Context): Unit
    external fun getAction(context: Context, action: String): String
    external fun getAlive(context: Context, params: String): String
    external fun getNode(context: Context): String
    external fun getLinks(context: Context): String
    external fun getLinkss(context: Context, area_id: String): String
    external fun switchNode(context: Context, node: String): Unit

    external fun getRules(context: Context): String
    external fun getUpdate(context: Context): String
    external fun getLocalKV(context: Context, key: String): String
    external fun setLocalKV(context: Context, key: String, value: String): Unit

    external fun isAppInit(context: Context): Boolean

    external fun getCommStr(
        context: Context,
        group: String,
        default_domain: String,
        uri: String,
        params: String
    ): String

    external fun getUniqueId(context: Context): String

    external fun getVersionName(context: Context): String

    external fun getMyInfoInterval(context: Context)

    external fun getToady(): String

    external fun getUpdateInterval(context: Context)

    fun isToady(context: Context, key: String): Boolean {
        TODO()
    }

    fun doWhiteListWarning(activity: Activity) {
        TODO()
    }

    fun updateNotificationMsg(context: Context, msg: String, connected: Boolean) {
        // Only the running VPN service has an ongoing notification to change.
        if (com.renlebex.hd100.util.AngConfigManager.isRunning()) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            manager.notify(com.renlebex.hd100.service.V2RayVpnService.NOTIFICATION_ID,
                com.renlebex.hd100.service.V2RayVpnService.buildNotification(context, msg, connected))
        }
    }

    external fun MD5(text: String): String

    external fun decrypt(input: String, key: String): String

    external fun canOpenUrl(context: Context, action: String): Boolean

    external fun build_url(
        context: Context,
        domain_uri: String,
        params: String
    ): String

    external fun build_alert(context: Activity, title: String, msg: String, sure: String, sure_callback: () -> Unit): Unit

    external fun build_alert2(context: Activity, title: String, msg: String, cancel: String, sure: String,  cancel_callback: () -> Unit, sure_callback: () -> Unit): Unit

    external fun getContents(context: Context, domain_uri: String, params: String): String

    external fun openUrl(context: Context, action: String): Unit

    external fun openMyUrl(context: Context, action: String): Unit

    external fun openWebUrl(context: Activity, title: String, url: String, resultCode: Int): Unit

    external fun openCustomUrl(context: Activity, uri: String): Unit

    external fun openCustomUrlnew(context: Activity, uri: String, resultCode: Int): Unit


    /**
     * Refreshes the cached account data once, off the main thread. Unlike InfoIntervalTask, it
     * never logs out when a refresh fails.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: Context
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }

        /**
         * Only params[0] is read, so the task must be started with at least one Context or this
         * throws.
         */
        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            this.context = context
            this._this = context

            var userInfo: String
            // An empty "user_token" value selects the anonymous path; any other value, even one
            // whose session has expired, takes the logged-in path.
            val hasToken = CommUrlApi.getLocalKV(context, "user_token")
            if (!hasToken.equals("")) {
                userInfo = getUserInfo(context)
                CommUrlApi.updateUserInfo(context, userInfo)
            } else {
                userInfo = CommUrlApi.getInfo(context)
                CommUrlApi.updateInfo(context, userInfo)
            }
            // The raw response is returned, but onPostExecute ignores it; callers see the result
            // only through the stored state.
            return userInfo
        }

        override fun onPostExecute(result: String) {
        }
    }

    /**
     * Fetches update data in the background. The result reaches nothing, since onPostExecute is
     * empty.
     */
    class UpdateTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            this.context = context
            val result = getUpdate(context)
            return result
        }

        override fun onPostExecute(result: String) {
        }
    }

    /**
     * Same refresh as InfoTask, but a rejected user refresh also ends the session and opens the
     * login screen.
     */
    class InfoIntervalTask: AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            this.context = context

            val hasToken = CommUrlApi.getLocalKV(context, "user_token")
            var userInfo = ""
            // Only a logged-in session can be rejected; the anonymous branch ignores failures.
            if (!hasToken.equals("")) {
                userInfo = getUserInfo(context)
                // A failed refresh means the session is no longer valid.
                if (!CommUrlApi.updateUserInfo(context, userInfo)) {
                    // Logging out before the login screen opens keeps that screen from seeing the
                    // stale token.
                    CommUrlApi.logout(context)
                    // The context comes from the caller; started from a non-Activity context
                    // without FLAG_ACTIVITY_NEW_TASK, startActivity throws.
                    val nextIntent = Intent(context, LoginActivity::class.java)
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
