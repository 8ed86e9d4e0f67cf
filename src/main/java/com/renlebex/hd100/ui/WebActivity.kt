/*
 * Shows a web page under a header bar built in code. onCreate sets the base layout, and then
 * head_layout adds a bar 7% of the screen height tall. The bar has a back button that finishes the
 * activity and, when the "title" extra is non-empty, a centred title. A WebView is added beneath
 * the bar and loads the "url" extra. A WebViewClient keeps mIsPageLoading in step with page starts
 * and finishes, and uses it to decide whether a link is loaded by the activity or left to the
 * WebView.
 */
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
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R

class WebActivity : BaseActivity() {

    /**
     * True from a page start, or from a loadUrl issued in shouldOverrideUrlLoading, until the next
     * onPageFinished.
     */
    private var mIsPageLoading: Boolean = false

    private lateinit var head_bg:FrameLayout

    /**
     * Adds the header on top of the content already set, so it must run after setContentView,
     * which clears views added to the content area before it.
     */
    fun head_layout() {
        val head = intent.getStringExtra("title")
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val context: Context
        val wp = ViewGroup.LayoutParams.WRAP_CONTENT 
        window.getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"))
        context = this@WebActivity
        // 背景
        head_bg = FrameLayout(context)
        if (head == "") {
            head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        } else {
            head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        }
        val head_params = FrameLayout.LayoutParams(wp, wp)
        head_params.gravity = Gravity.LEFT
        head_params.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screen_width,
                resources.displayMetrics
            ).toInt()
        // The header height is 7% of the screen height, 44.8 dp on a screen 640 dp tall; onCreate
        // uses the same fraction for the WebView's top margin.
        head_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screen_height * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, head_params)

        //后退键
        val back_view = ImageView(context)
        back_view.setImageResource(R.drawable.back)
        back_view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        val back_params = FrameLayout.LayoutParams(wp, wp)
        back_params.gravity = Gravity.LEFT
        // The back button is square, with both sides equal to the header height.
        back_params.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screen_height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
        back_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screen_height * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(back_view, back_params)
        // The title is added only when the extra differs from the empty string. It spans the full
        // bar width with CENTER gravity, so it is centred across the whole screen, not in the
        // space right of the back button.
        if (head != "") {
            val title_view = TextView(context)
            title_view.text = head
            title_view.setTextColor(Color.parseColor("#FFFFFF"))
            // textSize is in sp: 0.025 of a 640 dp height gives 16 sp.
            title_view.textSize = (screen_height * 0.025).toFloat()
            title_view.gravity = Gravity.CENTER
            val title_params = FrameLayout.LayoutParams(wp, wp)
            title_params.gravity = Gravity.LEFT
            title_params.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screen_width,
                resources.displayMetrics
            ).toInt()
            title_params.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screen_height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
            head_bg.addView(title_view, title_params)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        val myWebView = WebView(this)
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val wp = ViewGroup.LayoutParams.WRAP_CONTENT
        val web_params = FrameLayout.LayoutParams(wp, wp)
        web_params.gravity = Gravity.LEFT
        web_params.topMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screen_height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
        web_params.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screen_width,
                resources.displayMetrics
            ).toInt()
        // At 640 dp tall, the top margin is 44.8 dp and the height is 595.2 dp, down to the bottom.
        web_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screen_height * 0.93).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The WebView goes into the same content frame as the header, after it, and its top margin
        // keeps the two from overlapping.
        addContentView(myWebView, web_params)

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

            // While a load is in progress, returning false lets the WebView follow the URL itself,
            // as it would for a redirect. Otherwise the activity loads the URL and returns true.
            // It also sets the flag at once, so a further callback before onPageStarted is not
            // loaded a second time.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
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
        // The url extra is required: the !! throws when the intent does not carry it.
        myWebView.loadUrl(url!!)
    }
}
