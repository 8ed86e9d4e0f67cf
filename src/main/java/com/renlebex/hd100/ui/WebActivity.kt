package com.renlebex.hd100.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R

/**
 * Web page under a code-built header bar. Reads the "title" and "url" extras.
 */
class WebActivity : BaseActivity() {

    private var mIsPageLoading: Boolean = false

    private lateinit var head_bg:FrameLayout

    fun head_layout() {
        val head = intent.getStringExtra("title")
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val context: Context
        val wp = ViewGroup.LayoutParams.WRAP_CONTENT 
        val window: Window = window
        window.getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"))
        context = this@WebActivity
        // 背景
        head_bg = FrameLayout(context)
        if (head == "") {
            head_bg!!.setBackgroundColor(Color.parseColor("#1D222E"))
        } else {
            head_bg!!.setBackgroundColor(Color.parseColor("#1D222E"))
        }
        // The bar is full width and 7% of screen height tall. The back button below is a square of
        // that same height.
        val lp0 = FrameLayout.LayoutParams(wp, wp)
        lp0.gravity = Gravity.LEFT
        lp0.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screen_width.toFloat(),
                resources.displayMetrics
            ).toInt()
        lp0.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screen_height * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, lp0)

        //后退键
        val view0 = ImageView(context)
        view0.setImageResource(R.drawable.back)
        view0.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        val lp0_0 = FrameLayout.LayoutParams(wp, wp)
        lp0_0.gravity = Gravity.LEFT
        lp0_0.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screen_height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
        lp0_0.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screen_height * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg!!.addView(view0, lp0_0)
        // A missing extra gives null, which is not equal to "", so the title view is still added,
        // with no text.
        if (head != "") {
            val view1 = TextView(context)
            view1.text = head
            view1.setTextColor(Color.parseColor("#FFFFFF"))
            view1.textSize = (screen_height * 0.025).toFloat()
            view1.gravity = Gravity.CENTER
            val lp0_1 = FrameLayout.LayoutParams(wp, wp)
            // The title spans the whole bar with centered text, so it is centered on the screen,
            // not in the space right of the button. The TextView is not clickable, so taps over
            // the button still reach it.
            lp0_1.gravity = Gravity.LEFT
            lp0_1.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screen_width.toFloat(),
                resources.displayMetrics
            ).toInt()
            lp0_1.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screen_height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
            head_bg!!.addView(view1, lp0_1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        // The header is added first. The WebView's 7% top margin keeps it below the bar.
        head_layout()
        val myWebView = WebView(this)
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val wp = ViewGroup.LayoutParams.WRAP_CONTENT
        val lp0 = FrameLayout.LayoutParams(wp, wp)
        lp0.gravity = Gravity.LEFT
        lp0.topMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screen_height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
        lp0.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screen_width.toFloat(),
                resources.displayMetrics
            ).toInt()
        // At 640 dp tall, the top margin is 44.8 dp and the height is 595.2 dp, down to the bottom.
        lp0.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screen_height * 0.93).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(myWebView, lp0)

        val webSettings = myWebView.settings
        webSettings.javaScriptEnabled = true
        myWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mIsPageLoading = false
                Log.e("TAG", "onPageFinished:$url")
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mIsPageLoading = true
                Log.e("TAG", "onPageStarted:$url")
            }

            // While a load is in progress, for example during redirects, returning false lets
            // WebView follow the link itself. Otherwise the link is loaded explicitly and the flag
            // is set at once, so redirects that arrive before onPageStarted also pass through.
            override fun shouldOverrideUrlLoading(wView: WebView, url: String): Boolean {
                Log.e("TAG", "shouldOverrideUrlLoading:$url")
                if (mIsPageLoading) {// 页面加载中时交给 WebView 自行处理
                    return false
                } else {
                    Log.e("TAG", "shouldOverrideUrlLoading loadUrl:$url")
                    myWebView.loadUrl(url)
                    mIsPageLoading = true
                    return true
                }
            }
        })
        var url = intent.getStringExtra("url")
        // A missing "url" extra throws here and ends onCreate.
        myWebView.loadUrl(url!!)
    }
}
