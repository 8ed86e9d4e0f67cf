/*
 * Shows a countdown screen with an optional cached ad picture and closes it after some seconds.
 * onCreate reads a JSON settings string through getLocalKV, which keeps one file per key in a
 * localfs folder under the app's files directory. It then starts a Timer that ticks every second
 * and updates the label on the UI thread. Back presses are swallowed by both onKeyDown and
 * onBackPressed, and the Timer is cancelled at zero and again in onDestroy.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.renlebex.hd100.R

import org.json.JSONObject

import java.io.File
import java.nio.charset.Charset
import java.util.Timer
import kotlin.concurrent.schedule

class LoadingActivity : BaseActivity() {

    /**
     * At 1 the screen finishes when the count hits zero; otherwise the label changes to a close
     * prompt instead.
     */
    private var auto_close:Int = 1
    private var remain:Int = 8 //默认8秒关闭
    /**
     * The label turns gray on the tick that brings remain to this value, so this only takes effect
     * for values from 0 to remain minus 1.
     */
    private var min_remain:Int = 4 //严格模式时间，默认4秒
    private var loadingImg:ImageView? = null
    private var loadingClose:TextView? = null
    private var timer = Timer()
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {

        }
    }

    private var action:String = ""  //广告启动页URL

    /**
     * Overwrites the whole file named by key, creating the localfs folder and the file first when
     * they are absent.
     */
    fun setLocalKV(context:Context, key:String, value:String) {

        try {

            val dir = (context.getFilesDir().toString()  + "/localfs")

            val dirFile = File(dir)

            if(!dirFile.exists()) {
                dirFile.mkdirs()
            }
            val keyFile = File("$dir/$key")
            if(!keyFile.exists()) {
                keyFile.createNewFile()
            }
            keyFile.writeText(value,Charset.defaultCharset())
        } catch (e: Error) {
        }
    }

    /**
     * Gives the file's text, or an empty string when the folder or the key's file does not exist.
     */
    fun getLocalKV(context:Context, key:String):String {
        try {

            val dir = (context.getFilesDir().toString() + "/localfs")
            val dirFile = File(dir)
            if(!dirFile.exists()) {
                return ""
            }
            val keyFile = File("$dir/$key")
            if(!keyFile.exists()) {
                return ""
            }
            return String(keyFile.readBytes())
        } catch (e:Error){
        }
        return ""

    }

    override fun onBackPressed() {
        Toast.makeText(this, "请稍候...", Toast.LENGTH_SHORT).show()
        return
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true  // 对返回键拦截，结束返回操作，可以弹出提示框
        } else super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        this.loadingImg = findViewById(R.id.loading)
        this.loadingClose = findViewById(R.id.loadingClose)
        // The ad that back2App chose, as init_ads cached its picture.
        val loopId = intent.getStringExtra("loopId")
        if (loopId != null) {
            loadingImg!!.setImageURI(Uri.fromFile(File(cacheDir.toString() + File.separator + "blackhole" + File.separator + "ads_" + loopId)))
        }
        var info = getLocalKV(this,"action") //json包含action和remain以及canclose,strict
        if(info!= "") {
            // info must be valid JSON holding all four keys, since JSONObject and its getters
            // throw JSONException otherwise.
            var infoObj = JSONObject(info)
            action = infoObj.getString("action")
            auto_close = infoObj.getInt("canclose") //是否自动跳转
            remain = infoObj.getInt("remain") //跳转时间
            min_remain = infoObj.getInt("strict") //严格模式时间

            // Only remain falls back to a default; strict is used as given.
            if (remain == 0) {
                remain = 8
            }
            //每秒倒计时；自动跳转激活时到时关闭，否则到时可点关闭
            timer.schedule(1000, 1000) {
                // Timer runs on its own thread, so updates hop to the UI thread. With remain
                // 8, the label shows 8 down to 1 and the countdown ends on the eighth tick.
                runOnUiThread {
                    loadingClose!!.text = (" " + remain + "秒后关闭")
                    remain --
                    if(remain == min_remain) {
                        loadingClose!!.setTextColor(Color.GRAY)
                    }
                    if(remain == 0) {
                        timer.cancel()
                        if (auto_close == 1) finish() else loadingClose!!.text = " 关闭"
                    }
                }
            }
            // With auto close off, a tap closes the screen only after the count has reached zero.
            if (auto_close == 0) {
                loadingClose!!.setOnClickListener {
                    if(remain <= 0) {
                        finish()
                    }
                }
            } else {
                // Shows the full count at once, before the first tick a second later; with auto
                // close off the label keeps its layout text until then.
                loadingClose!!.text = (" " + remain + "秒后关闭")
            }

            if (action != "") {
                // Each tap opens the action URL in an app that handles ACTION_VIEW, while this
                // screen stays open and keeps counting.
                loadingImg!!.setOnClickListener {
                    var intent = Intent()
                    intent.setAction(Intent.ACTION_VIEW)
                    val url = Uri.parse(action)
                    Log.e("TAG", action)
                    intent.setData(url)
                    startActivity(intent)
                }
            }
        } else {
            // Without stored settings the defaults apply: 8 seconds, gray at 4, and the screen
            // always finishes at zero.
            timer.schedule(1000, 1000) {
                runOnUiThread {
                    loadingClose!!.text = (" " + remain + "秒后关闭")
                    remain --
                    if(remain == min_remain) {
                        loadingClose!!.setTextColor(Color.GRAY)
                    }
                    if(remain == 0) {
                        timer.cancel()
                        finish()
                    }
                }
            }
        }


    }

    // The countdown ends with the screen, so it never finishes one that is gone.
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }
}
