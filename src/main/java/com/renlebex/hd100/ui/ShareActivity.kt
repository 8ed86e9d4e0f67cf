/*
 * Builds a referral-sharing screen entirely in code. It shows a header with a back button, a panel
 * with the user's share code, a QR image of the stored share link, a progress line, a copy-link
 * button, HTML rules text and a dimmed loading overlay. onCreate lays out the views and fills them
 * at once from values cached in SharedPreferences via updateQR. It then shows the overlay and
 * starts InfoTask, which refreshes those cached values off the main thread and, when done, hides
 * the overlay and calls updateQR again. QRCodeUtil turns the link into a bitmap with ZXing and
 * stamps the avatar drawable in its centre.
 */
package com.renlebex.hd100.ui

import android.Manifest
import android.graphics.Outline
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Html.FROM_HTML_MODE_COMPACT
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Every view is positioned absolutely through addContentView, with margins and sizes that are
 * fractions of the screen measured from the top-left, so a view added later draws over those added
 * before it.
 */
class ShareActivity : BaseActivity() {

    /**
     * Holds the link last encoded into qrcodeView. Because it starts as "", the first updateQR
     * draws a QR for any non-empty stored link, and later calls redraw only when the stored link
     * differs.
     */
    private var share_url: String = "";
    private var api_share: String? = null
    /**
     * Created by loading_layout and toggled by showLoading and hideLoading; reading it before
     * loading_layout runs throws, since it is lateinit.
     */
    private lateinit var loading_node_bg : FrameLayout
    private lateinit var head_bg : FrameLayout
    /**
     * qrcodeView, myCode, myShare and buyTips are created in layout_init and written by updateQR,
     * so layout_init must run before any updateQR call.
     */
    private lateinit var qrcodeView : ImageView
    private lateinit var myCode : TextView
    private lateinit var myShare : TextView
    private lateinit var buyTips : TextView

    /**
     * Reads one string from the private preferences file "com.renlebex.hd100". A missing key
     * yields "", so callers test against "" rather than null.
     */
    fun getLocalKV(context : Context, key : String):String {
        var instance: String = ""
        val sharedPreferences = context.getSharedPreferences("com.renlebex.hd100",  Context.MODE_PRIVATE)
        instance = sharedPreferences.getString(key, "") as String
        return instance
    }

    /**
     * Each size here is a fraction of the screen in dp, turned back into pixels by applyDimension,
     * so the header scales with the screen. Example: 1080×1920 px at density 3 is 360×640 dp, so
     * the bar is 0.07×640 = 44.8 dp, which becomes 134 px after toInt truncation.
     */
    fun head_layout() {
        val density = resources.displayMetrics.density
        val app_width = (resources.displayMetrics.widthPixels / density)
        val app_height = (resources.displayMetrics.heightPixels / density)

        // Paints the window behind all content views. The header bar below uses the same colour
        // with alpha 00, so the bar is fully transparent and this colour shows through it.
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))

        /** 标题背景 */
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#001D222E"))
        val layout_title_bg_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout_title_bg_param.gravity = Gravity.LEFT
        // A width of app_width dp converts back to the full screen width in pixels, since dividing
        // by density and multiplying by it cancel.
        layout_title_bg_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, app_width,
            resources.displayMetrics
        ).toInt()
        layout_title_bg_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * app_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        this@ShareActivity.addContentView(head_bg, layout_title_bg_param)

        /** 返回按钮 */
        val head_back = ImageView(this)
        head_back.setImageResource(R.drawable.back)
        head_back.setOnClickListener {
            finish()
        }

        val head_back_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        head_back_param.gravity = Gravity.LEFT
        head_back_param.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The back button is a square whose side equals the bar height, so it fills the bar
        // vertically.
        head_back_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * app_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_back_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * app_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        head_bg.addView(head_back, head_back_param)

        val share_title = TextView(this)
        share_title.text = "好友分享"
        share_title.setTextColor(Color.parseColor("#FCF1DE"))
        share_title.gravity = Gravity.CENTER
        // setTextSize with one argument takes sp, so on a 360 dp-wide screen the title is
        // 0.055×360 = 19.8 sp.
        share_title.setTextSize((0.055 * app_width).toFloat())
        val layout_param_title = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout_param_title.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        // A left margin of 35% plus a width of 30% place the title between 35% and 65% of the
        // screen width, which centres it.
        layout_param_title.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        layout_param_title.gravity = Gravity.LEFT
        layout_param_title.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.3 * app_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        layout_param_title.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * app_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(share_title, layout_param_title)

    }

    /**
     * Refreshes the screen from cached preferences: it shows the code, redraws the QR only when
     * the stored link changed, and rewrites the progress line and rules text. It is called from
     * onCreate with cached values and again from InfoTask.onPostExecute after the refresh.
     */
    fun updateQR() {
        myCode.text = CommUrlApi.getLocalKV(this, "code")
        var api_share = getLocalKV(this,"api_share")
        // Skipping an unchanged link avoids re-encoding and allocating a new bitmap on the second
        // call. A stored link of "" equals the initial share_url, so no QR is drawn and qrcodeView
        // keeps its black background.
        if (share_url != api_share) {
            var i_width = resources.displayMetrics.widthPixels
            var i_density = resources.displayMetrics.density
            // The QR side in pixels works out to 0.24 × heightPixels, because the density division
            // and applyDimension cancel. Example: a 1920 px tall screen at density 3 gives
            // 0.24×640 = 153.6 dp, which is 460 px after truncation. This matches the
            // 0.24×app_height size qrcodeView gets in layout_init, so the bitmap fills the view
            // unscaled.
            var i_height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density * 0.24).toFloat()

            var QR_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i_height, resources.displayMetrics).toInt()
            var QR_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i_height, resources.displayMetrics).toInt()

            var QR_IMAGE_PATH = Environment.getExternalStorageDirectory().toString() + File.separator +
                    "blackhole" + File.separator +
                    api_share

            // logo默认显示的图标
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar)
            // 生成二维码图片（文字和logo）

            val qrbmp = QRCodeUtil.createQRImage(
                api_share,
                QR_WIDTH, QR_HEIGHT, bitmap, QR_IMAGE_PATH
            )

            qrcodeView.setImageBitmap(qrbmp)
        }

        // Recorded whether or not a redraw happened, so share_url holds the link the latest call
        // read.
        share_url = api_share

        val share_num = CommUrlApi.getLocalKV(this, "share_num")
        val share_mz = CommUrlApi.getLocalKV(this, "share_mz")
        // Two wordings: unlimited users see only their referral count, while others also see how
        // many more referrals remain to reach 18.
        if (CommUrlApi.isUnlimit(this)) {
            myShare.text = "推广${share_num}人，已是永久VIP，继续推广帮助我们！"
        } else {
            // share_num must parse as a decimal integer, or parseInt throws NumberFormatException.
            // Example: "5" gives left = 13.
            val left = 18 - Integer.parseInt(share_num)
            myShare.text = "成功推广${share_num}人，再推广${left}人即可得永久VIP"
        }

        val api_rule_text = CommUrlApi.getLocalKV(this!!, "api_rule_text")
        // The two-argument fromHtml exists only from API 24, hence the version split. Both
        // branches turn the stored HTML rules into styled text.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            buyTips.text = Html.fromHtml(api_rule_text, FROM_HTML_MODE_COMPACT);
        } else {
            buyTips.text=  Html.fromHtml(api_rule_text)
        }
    }

    /**
     * Builds the main panel. Each view goes into the content frame through addContentView, so
     * later views stack over earlier ones.
     */
    fun layout_init() {
        val density = resources.displayMetrics.density
        val app_width = (resources.displayMetrics.widthPixels / density)
        val app_height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density)

        val title = TextView(this)
        title.text = "分享推广"
        title.setSingleLine()
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        title.setTextColor(Color.parseColor("#FCF1DE"))
        title.setTextSize((app_width * 0.055).toFloat())
        title.gravity = Gravity.CENTER

        val title_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        title_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        title_param.gravity = Gravity.CENTER_HORIZONTAL
        title_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.32 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()
        title_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()

        val tile_bg_node = TextView(this)
        tile_bg_node.setBackgroundColor(Color.parseColor("#2D3344"))

        val tile_bg_node_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tile_bg_node_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()


        tile_bg_node_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.05).toFloat(),
                resources.displayMetrics
        ).toInt()
        tile_bg_node_param.gravity = Gravity.LEFT
        tile_bg_node_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.9).toFloat(),
                resources.displayMetrics
        ).toInt()
        tile_bg_node_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        val bg = GradientDrawable()

        // This radius is 3% of the screen width, which is 10.8 dp on a 360 dp screen. The panel
        // and QR frame drawables below also apply this value.
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.03).toFloat(),
                resources.displayMetrics
        ).toInt()
        bg.setCornerRadius(radius.toFloat())
        bg.setColor(Color.parseColor("#2D3344"))
        tile_bg_node.background = bg

        val tile_bg = FrameLayout(this)
        // Alpha 0x64 is 100 of 255, so the panel is about 39% opaque over the dark window colour.
        tile_bg.setBackgroundColor(Color.parseColor("#642D3344"))

        // The panel spans 5%–95% of the width and 10%–60% of the height. The code line, QR,
        // progress line and share button sit inside that band, and the rules text goes below it at
        // 65%.
        val tile_bg_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tile_bg_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()


        tile_bg_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.05).toFloat(),
                resources.displayMetrics
        ).toInt()
        tile_bg_param.gravity = Gravity.LEFT
        tile_bg_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.9).toFloat(),
                resources.displayMetrics
        ).toInt()
        tile_bg_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        val tile_bg_drawable = GradientDrawable()
        val tile_bg_radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.03).toFloat(),
                resources.displayMetrics
        ).toInt()
        tile_bg_drawable.setCornerRadius(radius.toFloat())
        tile_bg_drawable.setColor(Color.parseColor("#642D3344"))
        tile_bg.background = tile_bg_drawable

        this@ShareActivity.addContentView(tile_bg, tile_bg_param)

        val myCodeTitle = TextView(this)
        myCodeTitle.text = "您的分享码"
        myCodeTitle.setSingleLine()
        myCodeTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myCodeTitle.setTextColor(Color.parseColor("#FCF1DE"))
        myCodeTitle.setTextSize((app_width * 0.04).toFloat())
        myCodeTitle.gravity = Gravity.LEFT

        val myCodeTitle_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The label at 30% of the width and the code at 53% share the same top margin and height,
        // so they read as one line.
        myCodeTitle_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        myCodeTitle_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.3).toFloat(),
                resources.displayMetrics
        ).toInt()
        myCodeTitle_param.gravity = Gravity.LEFT
        myCodeTitle_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.23 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()
        myCodeTitle_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()

        this@ShareActivity.addContentView(myCodeTitle, myCodeTitle_param)

        // The initial text comes from the cache, and updateQR overwrites it on each call.
        myCode = TextView(this)
        myCode.text = CommUrlApi.getLocalKV(this, "code")
        myCode.setSingleLine()
        myCode.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myCode.setTextColor(Color.parseColor("#15BE78"))
        // Text size is 2% of screen height taken as sp, e.g. 12.8 sp on a 640 dp-tall screen.
        myCode.setTextSize((0.02 * app_height).toFloat())
        myCode.gravity = Gravity.LEFT
        myCode.paint.setFakeBoldText(true) // 假粗体

        val myCode_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        myCode_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        myCode_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.53).toFloat(),
                resources.displayMetrics
        ).toInt()
        myCode_param.gravity = Gravity.LEFT
        myCode_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()
        myCode_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()

        this@ShareActivity.addContentView(myCode, myCode_param)


        // qr code 屏幕的一半宽度 stat
        val qrbg_width = app_width * 0.5 - (0.13 * app_height)
        var QR_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (app_height * 0.26).toFloat(),
                resources.displayMetrics
        ).toInt()

        var QR_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (app_height * 0.26).toFloat(),
                resources.displayMetrics
        ).toInt()

        val qrbg = FrameLayout(this)
        qrbg.setBackgroundColor(Color.parseColor("#2D3344"))

        val qrbg_node_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrbg_node_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()

        qrbg_node_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, qrbg_width.toFloat(),
                resources.displayMetrics
        ).toInt()
        qrbg_node_param.gravity = Gravity.LEFT

        // QR_WIDTH and QR_HEIGHT are already pixels from applyDimension, so they are assigned
        // directly.
        qrbg_node_param.width = QR_WIDTH
        qrbg_node_param.height = QR_HEIGHT

        val qrbg_node_param_bg = GradientDrawable()

        val qrbg_node_param_bg_radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.03).toFloat(),
                resources.displayMetrics
        ).toInt()
        qrbg_node_param_bg.setCornerRadius(radius.toFloat())
        // Alpha 0x64 on white gives a translucent light frame around the QR.
        qrbg_node_param_bg.setColor(Color.parseColor("#64FFFFFF"))
        qrbg.background = qrbg_node_param_bg

        this@ShareActivity.addContentView(qrbg, qrbg_node_param)

        qrcodeView = ImageView(this)
        qrcodeView.setBackgroundColor(Color.parseColor("#000000"))
        val qrcodeView_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // qrcodeView sits 0.01×height inside the frame on every side: top 0.17 vs 0.16, side 0.24
        // vs 0.26, left 0.5w−0.12h vs 0.5w−0.13h. That is 6.4 dp of border on a 640 dp-tall
        // screen.
        qrcodeView_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.17 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()


        qrcodeView_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.5 - (0.12 * app_height)).toFloat(),
                resources.displayMetrics
        ).toInt()
        qrcodeView_param.gravity = Gravity.LEFT
        qrcodeView_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (0.24 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        qrcodeView_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (0.24 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        this@ShareActivity.addContentView(qrcodeView, qrcodeView_param)
        // Outline APIs exist from API 21 only. setClipToOutline is what makes the bitmap's drawing
        // follow the rounded outline; the provider alone does not clip content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21是5.0API版本号，这段代码只在API21及以上执行
            qrcodeView.setOutlineProvider(object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    // getOutline runs once the view has been laid out, so width and height are its
                    // measured size.
                    outline?.setRoundRect(0,0,view!!.width ,view!!.height, (app_width * 0.03).toFloat());
                }
            })
            qrcodeView.setClipToOutline(true)
        }
        // qr code 屏幕的一半宽度 end

        myShare = TextView(this)
        // Left blank here; updateQR writes the referral progress sentence.
        myShare.text = ""
        myShare.setSingleLine()
        myShare.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myShare.setTextColor(Color.parseColor("#FFFFFF"))
        myShare.setTextSize((0.02 * app_height).toFloat())
        myShare.gravity = Gravity.CENTER_HORIZONTAL

        val myShare_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        myShare_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.45 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        myShare_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, app_width * 0f,
                resources.displayMetrics
        ).toInt()
        myShare_param.gravity = Gravity.LEFT
        myShare_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  app_width * 1f,
                resources.displayMetrics
        ).toInt()
        myShare_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (0.08 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()

        this@ShareActivity.addContentView(myShare, myShare_param)

        val shareBtn = TextView(this)
        shareBtn.text = "分享"
        shareBtn.setSingleLine()
        shareBtn.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        shareBtn.setTextColor(Color.parseColor("#FFFFFF"))
        shareBtn.setTextSize((app_width * 0.05).toFloat())
        shareBtn.gravity = Gravity.CENTER

        val shareBtn_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        shareBtn_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.51 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        shareBtn_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.35).toFloat(),
                resources.displayMetrics
        ).toInt()
        shareBtn_param.gravity = Gravity.LEFT
        shareBtn_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (app_width * 0.3).toFloat(),
                resources.displayMetrics
        ).toInt()
        shareBtn_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (0.1 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()

        val shareBtnBg = GradientDrawable()
        shareBtnBg.setCornerRadius(
            (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.01).toFloat(),
                resources.displayMetrics
            ).toInt()).toFloat()
        )


        shareBtnBg.setColor(Color.parseColor("#15BE78"))
        shareBtn.background = shareBtnBg

        // Reads the link and text from preferences at click time rather than using share_url, so
        // the copy follows the latest stored values even when the QR was not redrawn. It copies
        // "text link", joined by one space, as plain text, then confirms with an alert whose
        // callback does nothing.
        shareBtn.setOnClickListener{
            val share_url = getLocalKV(this,"api_share")
            var share_text = getLocalKV(this,"api_share_text")
            val clipboard: ClipboardManager  = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Label", "$share_text $share_url"))

            val text = String.format("专属链接已复制，在微信和微博中与朋友一起分享")
            CommUrlApi.build_alert(this@ShareActivity, "提示", text, "确定", sure_callback =  {})
        }

        this@ShareActivity.addContentView(shareBtn, shareBtn_param)


        // A multi-line area for the HTML rules text set by updateQR. Its fixed height of 12% of
        // the screen bounds how many lines can show.
        buyTips = TextView(this)
        buyTips.setTextColor(Color.parseColor("#FFFFFF"))
        buyTips.setTextSize((0.018 * app_height).toFloat())
        buyTips.setSingleLine(false)
        buyTips.gravity = Gravity.LEFT
        buyTips.setLineSpacing((0.01 * app_height).toFloat(), 1f)

        val buyTips_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buyTips_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.65 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()
        buyTips_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.05).toFloat(),
                resources.displayMetrics
        ).toInt()
        buyTips_param.gravity = Gravity.LEFT
        buyTips_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.9).toFloat(),
                resources.displayMetrics
        ).toInt()
        buyTips_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12 * app_height).toFloat(),
                resources.displayMetrics
        ).toInt()

        this@ShareActivity.addContentView(buyTips, buyTips_param)

        buyTips.setOnClickListener {

        }
    }

    /**
     * Writes one string to the same preferences file that getLocalKV reads. commit() writes
     * synchronously, and its boolean result is ignored.
     */
    fun setLocalKV(context : Context, key : String, value : String) {
        val sharedPreferences = context.getSharedPreferences("com.renlebex.hd100",
            Context.MODE_PRIVATE
        );
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * A nested, non-inner class, so it reaches the activity only through the Context passed to
     * execute. That Context must be a ShareActivity, or the cast in doInBackground throws
     * ClassCastException.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var context : Context
        lateinit var _this : ShareActivity
        lateinit var jsonObj : JSONObject
        override fun onPreExecute() {
        }
        /**
         * Runs on a worker thread. With a non-empty user_token it fetches and stores user info;
         * otherwise it fetches and stores general info. Any non-empty response also sets init_info
         * to "2". It returns the raw response, or "" when none came.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // context and _this are assigned here, before onPostExecute reads them; being
            // lateinit, reading them earlier would throw.
            _this = context as ShareActivity
            var res  = ""
            val token = CommUrlApi.getLocalKV(context!!, "user_token")
            if (token is String && token != "") {
                res = CommUrlApi.getUserInfo(context)
                if (res != "") {
                    CommUrlApi.updateUserInfo(context, res)
                    CommUrlApi.setLocalKV(context, "init_info", 2.toString())
                }
            } else {
                res = CommUrlApi.getInfo(context)
                if (res != "") {
                    CommUrlApi.updateInfo(context, res)
                    CommUrlApi.setLocalKV(context, "init_info", 2.toString())
                }
            }
            return res
        }
        /**
         * Runs on the main thread after doInBackground, so it may touch views. It runs even when
         * result is "", so the overlay is hidden either way, and updateQR then re-reads whatever
         * the preferences now hold.
         */
        override fun onPostExecute(result : String) {
            _this.hideLoading()
            val text = result
            if (text != "") {
                // Repeats the init_info write on the main thread for any non-empty result.
                CommUrlApi.setLocalKV(context!!, "init_info".toString(), 2.toString())
            }
            _this.updateQR()
        }
    }

    /**
     * Builds the overlay. It is added after layout_init's views so it draws above them, and it
     * starts GONE. Being clickable, while visible it takes touches that would otherwise reach the
     * views beneath.
     */
    fun loading_layout() {
        val density = resources.displayMetrics.density
        val app_width = (resources.displayMetrics.widthPixels / density)
        val app_height = (resources.displayMetrics.heightPixels / density)


        /** loading 动画 */
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0x00,0x00,0x00))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)

        val loading_node_bg_layout_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loading_node_bg_layout_param.gravity = Gravity.CENTER
        this@ShareActivity.addContentView(loading_node_bg, loading_node_bg_layout_param)

        // The inner box is a square of 24% of the width, centred in the overlay. The rounded
        // drawable set below replaces the plain colour set here.
        val loading_node = FrameLayout(this)
        loading_node.setBackgroundColor(Color.argb(160, 0x00,0x00,0x00))
        loading_node.setClickable(true)
        loading_node.setVisibility(View.VISIBLE)

        val loading_node_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loading_node_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_node_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.24).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_node_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.24).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_node_param.gravity = Gravity.CENTER
        val loading_node_drawable = GradientDrawable()
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.02).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_node_drawable.setCornerRadius(radius.toFloat())
        loading_node_drawable.setColor(Color.parseColor("#678797"))
        loading_node.background = loading_node_drawable

        this.loading_node_bg.addView(loading_node, loading_node_param)
        //  转菊花

        val loading = ImageView(this)
        loading.setBackgroundResource(R.drawable.loading)

        val loading_img_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        loading_img_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(),
                resources.displayMetrics
        ).toInt()


        loading_img_param.gravity = Gravity.CENTER
        loading_img_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.1).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_img_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.1).toFloat(),
                resources.displayMetrics
        ).toInt()

        // The pivot is the image centre, so the icon spins in place. It repeats its 500 ms turn for
        // as long as the overlay shows.
        val rotateAnimation = RotateAnimation(0.0f,
            360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.setDuration(500)
        rotateAnimation.setRepeatCount(Animation.INFINITE)
        rotateAnimation.setFillAfter(true)
        loading.startAnimation(rotateAnimation)

        loading_node.addView(loading, loading_img_param)

        val loading_txt = TextView(this)
        loading_txt.text = "数据载入中..."
        loading_txt.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF))
        loading_txt.setTextSize((app_height * 0.015).toFloat())
        loading_txt.gravity = Gravity.CENTER

        val loading_txt_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The text is centred in the box as well, but pushed down by 9.5% of the width so it sits
        // under the spinner rather than over it.
        loading_txt_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.095 * app_width).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_txt_param.gravity = Gravity.CENTER
        loading_txt_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.25).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_txt_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app_width * 0.1).toFloat(),
                resources.displayMetrics
        ).toInt()
        loading_node.addView(loading_txt, loading_txt_param)

    }

    /**
     * Requires loading_layout to have run, since loading_node_bg is lateinit.
     */
    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }


    /**
     * Order matters. setContentView provides the frame that addContentView appends to. layout_init
     * must precede updateQR, because it creates the views updateQR writes. loading_layout comes
     * after the content views so the overlay stacks on top. Cached values are drawn before the
     * overlay shows, and InfoTask replaces them later.
     */
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)


        head_layout()
        layout_init()

        loading_layout()
        updateQR()

        showLoading()
        // An AsyncTask instance can execute only once, so a fresh InfoTask is created here on the
        // main thread.
        InfoTask().execute(this)
        CommUrlApi.getUpdateInterval(this)
    }


    /**
     * Groups stateless helpers in a companion object, so they are called as
     * QRCodeUtil.createQRImage without an instance.
     */
    class QRCodeUtil  {
        companion object {
            /**
             * 生成二维码
             */
            fun  createQRImage( content : String,
                                                    widthPix : Int,
                                                    heightPix : Int,
                                                    logoBm : Bitmap,
                                                    filePath : String)
                    : Bitmap {
                try {
                    // UTF-8 encodes any non-ASCII characters in the link. Level H lets a QR still
                    // decode with roughly 30% of its modules obscured, which leaves room for the
                    // centre logo. MARGIN 0 drops the quiet zone, so the code fills the whole
                    // bitmap.
                    val hashMap = HashMap<EncodeHintType, Any>()
                    // 字符转码格式设置
                    hashMap[EncodeHintType.CHARACTER_SET] = "utf-8"
                    // 容错级别设置
                    hashMap[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                    // 空白边距设置
                    hashMap[EncodeHintType.MARGIN] = 0
                    // 创建比特矩阵(位矩阵)的QR码编码的字符串
                    val bitMatrix = QRCodeWriter().encode(content,
                            BarcodeFormat.QR_CODE, widthPix, heightPix, hashMap)
                    // 创建像素数组,并根据BitMatrix(位矩阵)为数组元素赋颜色值
                    val pixels = IntArray(widthPix * heightPix)

                    // Copies the matrix row-major: pixel (x, y) goes to index y×widthPix + x,
                    // black for set modules and white otherwise. Example: in a 460-pixel-wide
                    // bitmap, (3, 2) lands at index 923.
                    for (y in 0..heightPix - 1) {
                        for (x in 0..widthPix - 1) {
                            if (bitMatrix.get(x, y)) {
                                pixels[y * widthPix + x] = Color.BLACK;
                            } else {
                                pixels[y * widthPix + x] = Color.WHITE;
                            }
                        }
                    }

                    Log.e("TAG", widthPix.toString())
                    Log.e("TAG", heightPix.toString())

                    // 创建bitmap对象,用像素数组设置bitmap的值
                    var bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
                    // A stride of widthPix matches the row-major layout filled above.
                    bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
                    // 为二维码加logo图标

                    bitmap = addLogo(bitmap, logoBm)
                    return bitmap;
                } catch (e : IOException) {
                   e.printStackTrace()
                }
                // Reached only after a caught IOException; the caller then shows the logo bitmap
                // alone.
                return logoBm
            }


            /**
             * 为二维码图片设置logo
             */
            fun addLogo( src : Bitmap,  logo : Bitmap)
            : Bitmap {
                // Draws the source, then the logo scaled so its width is one fifth of the source
                // width, centred, and returns a new bitmap.
                val srcWidth = src.width;
                val srcHeight = src.height;
                val logoWidth = logo.width;
                val logoHeight = logo.height;
                // A zero-sized logo would make the scale factor divide by zero, so the source is
                // returned unchanged.
                if (logoWidth == 0 || logoHeight == 0) {
                    return src;
                }
                // Example: a 460 px QR with a 100 px logo gives 460/5/100 = 0.92, so the logo ends
                // up 92 px wide.
                val scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
                var bitmap : Bitmap? = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                try {
                    val canvas = Canvas(bitmap!!);
                    canvas.drawBitmap(src, 0f, 0f, null);
                    // Scaling about the centre keeps the logo centred. Drawing at (srcWidth −
                    // logoWidth)/2 centres it before scaling, and a scale around the centre leaves
                    // that point fixed. In the example, the offset 180 maps to 230 + (180 −
                    // 230)×0.92 = 184, so the logo spans 184–276.
                    canvas.scale(scaleFactor, scaleFactor, srcWidth / 2.toFloat(), srcHeight / 2.toFloat());
                    canvas.drawBitmap(
                        logo,
                        (srcWidth - logoWidth) / 2.toFloat(),
                        (srcHeight - logoHeight) / 2.toFloat(),
                        null
                    );
                    canvas.save();
                    canvas.restore();
                } catch (e : Exception) {
                    bitmap = null;
                    e.stackTrace
                }

                return bitmap as Bitmap;
            }

        }
    }

    /**
     * Requests both external storage permissions with request code 1, but only when write access
     * is not yet granted. The user's answer arrives asynchronously in the activity's permission
     * result callback.
     */
    fun reqPermission(context : Context) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            Log.e("TAG", "ActivityCompat.requestPermissions")
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 1
            )
        }
    }
}
