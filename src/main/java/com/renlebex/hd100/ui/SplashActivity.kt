/*
 * Shows a full-screen splash image while a chain of background startup calls runs, then opens
 * MainActivity. On a fresh start it stores the install date once, resets three init flags to "0",
 * initialises ELvaChatServiceSdk once per process and starts InfoTask. Each task runs one
 * CommUrlApi call off the main thread, and its onPostExecute sets its flag to "1" only on a
 * non-empty result but always starts the next task, so InfoTask, StartUpTask and NodeTask run in
 * order and NodeTask ends with initComplete. When isRunningMain is already true, all of this is
 * skipped.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.renlebex.hd100.R
import com.renlebex.hd100.isInitElva
import com.miraro.chatbot.sdk.ELvaChatServiceSdk
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SplashActivity : BaseActivity() {
    /**
     * Returns the empty string when no install date is stored, which onCreate treats as the first
     * launch.
     */
    fun getInstallTime(context: Context): String {
        return context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            .getString("SUB_INSTALL_TIME", "")!!
    }

    /**
     * commit() writes synchronously, so the date is stored before onCreate goes on.
     */
    fun setInstallTime(context: Context, install_time: String) {
        val sp: SharedPreferences = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sp.edit()
        editor.putString("SUB_INSTALL_TIME", install_time)
        editor.commit()
    }

    /**
     * Yields yyyy-MM-dd. Below API 24 it builds the string by hand: Calendar.MONTH is zero-based,
     * so March gives 2, then 3 after the increment, then "03" after padding; a fifth day gives
     * "05".
     */
    fun getToday(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat("yyyy-MM-dd").format(Date())
        } else {
            val calendar = Calendar.getInstance()
            var month = calendar[Calendar.MONTH]
            ++month
            val day = calendar[Calendar.DAY_OF_MONTH]
            var months = month.toString()
            var days = day.toString()
            if (month < 10) {
                months = "0$months"
            }
            if (day < 10) {
                days = "0$days"
            }
            calendar[Calendar.YEAR].toString() + "-" + months + "-" + days
        }
    }

    /**
     * Same preference file as the install date; a missing key yields the empty string.
     */
    fun getLocalKV(context: Context, key: String): String {
        return context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE).getString(key, "")!!
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        val sp: SharedPreferences = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sp.edit()
        editor.putString(key, value)
        editor.commit()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // isRunningMain is a process-wide top-level flag, so only a process where it is still
        // false runs the splash and startup chain.
        if( !isRunningMain ) {
            val splash_bg_view = ImageView(this)
            splash_bg_view.setImageResource(R.drawable.splash_bg)
            val splash_bg_params =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            // A margin of 0 dp converts to 0 px.
            splash_bg_params.topMargin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics)
                    .toInt()
            // Pixels divided by density give dp, and applyDimension with DIP multiplies back, so
            // the image gets about the screen's pixel size; 1080 px at density 2.625 gives about
            // 411.4 dp and back to about 1080 px.
            val screen_width = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density
            val screen_height = getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density
            splash_bg_params.gravity = Gravity.LEFT
            splash_bg_params.width =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics)
                    .toInt()
            splash_bg_params.height =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_height, resources.displayMetrics)
                    .toInt()
            addContentView(splash_bg_view, splash_bg_params)
            // Only the first launch records the date, so later launches keep it.
            if (getInstallTime(this) == "") {
                setInstallTime(
                    this,
                    getToday()
                )
            }

            // Reset the init flags
            CommUrlApi.setLocalKV(
                this,
                "init_info",
                "0"
            )
            CommUrlApi.setLocalKV(
                this,
                "init_update",
                "0"
            )
            CommUrlApi.setLocalKV(
                this,
                "init_node",
                "0"
            )
            Log.e(
                "TAG",
                "isRunningMain false"
            )
            // isInitElva lives for the process, so recreating this activity does not initialise
            // the SDK again.
            if (!isInitElva) {
                ELvaChatServiceSdk.init(
                    this,
                    "ELVA_APP_KEY",
                    "support.example",
                    "ELVA_APP_ID"
                )
                isInitElva = true
            }
            // The chain InfoTask, StartUpTask, NodeTask ends in initComplete.
            InfoTask().execute(this)
        }
        else {
            Log.e(
                "TAG",
                "isRunningMain true"
            )
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Called from NodeTask's onPostExecute on the main thread; finish removes the splash so back
     * does not return to it.
     */
    fun initComplete(){
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        finish()
    }

    /**
     * First step of the chain; keeps the Context from doInBackground for use in onPostExecute.
     */
    class InfoTask() : AsyncTask<Context, Void, String>() {
        lateinit var context : Context
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }
        override fun doInBackground( vararg params: Context): String {
            context = params[0]
            var ret = ""
            var token = CommUrlApi.getLocalKV(context, "user_token")
            // A stored user token selects the user-info call, otherwise the general info call; an
            // empty response is not saved.
            if( token != "" ){
                ret = CommUrlApi.getUserInfo(context)
                if( ret != "" ){
                    CommUrlApi.updateUserInfo(context, ret)
                }
            }else {
                ret = CommUrlApi.getInfo(context)
                if (ret != "") {
                    CommUrlApi.updateInfo(context, ret)
                }
            }
            return ret
        }

        /**
         * Runs on the main thread after doInBackground; StartUpTask starts even when the result is
         * empty.
         */
        override fun onPostExecute(result: String) {
            if( result != "" ) {
                //修改状态
                CommUrlApi.setLocalKV(
                    context,
                    "init_info",
                    "1"
                )
            }

            StartUpTask().execute(context)
        }
    }

    class StartUpTask() : AsyncTask<Context, Void, String>() {
        lateinit var context : Context
        lateinit var _this: SplashActivity
        override fun onPreExecute() {
        }
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The cast requires execute to be given a SplashActivity; any other Context throws
            // ClassCastException.
            _this = context as SplashActivity
            return getUpdate(context)
        }

        override fun onPostExecute(result: String) {
            if( result != "" ) {
                //修改状态
                CommUrlApi.setLocalKV(
                    context,
                    "init_update",
                    "1"
                )
            }

            // Passes the activity on so NodeTask can cast it and call initComplete.
            NodeTask().execute(_this)
        }

        fun getUpdate(context: Context): String {
            return CommUrlApi.getUpdate(context)
        }
    }

    class NodeTask() : AsyncTask<Context, Void, String>() {
        lateinit var context : Context
        lateinit var _this: SplashActivity
        override fun onPreExecute() {
        }
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as SplashActivity
            return CommUrlApi.getNode(context)
        }
        override fun onPostExecute(result: String) {
            // switchNode and the flag run only for a non-empty node response, but initComplete
            // runs either way.
            if( result != "" ) {
                CommUrlApi.switchNode(context, result)
                //修改状态
                CommUrlApi.setLocalKV(
                    context,
                    "init_node",
                    "1"
                )
            }

            _this.initComplete()
        }
    }

    /**
     * Returning true consumes the back key; other keys return false without calling super, so they
     * are reported as unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    /**
     * Empty, so a back press never finishes the splash during the chain.
     */
    override fun onBackPressed() {
    }
}
