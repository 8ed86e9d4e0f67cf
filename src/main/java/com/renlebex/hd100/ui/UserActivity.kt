/*
 * Builds a user-centre screen entirely in code: a header bar with back and logout controls, a
 * login prompt or account name with an expiry line, a list of links parsed from stored JSON, a
 * footer line, and a dimmed loading overlay. onCreate inflates layout_line, then adds views on top
 * of it in the order head_layout, loading_layout, layout_init, office_init, shows the overlay and
 * starts InfoTask. InfoTask fetches user or public info on a worker thread, and its onPostExecute
 * hides the overlay and calls updateTime to switch between logged-in and logged-out views. Tapping
 * logout, or coming back from any screen started with request code 0x8888, repeats that overlay,
 * InfoTask and updateTime cycle. Most sizes are fractions of the screen's width or height in dp,
 * turned back into pixels with TypedValue.applyDimension.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.renlebex.hd100.R

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * The views built here are held in lateinit fields, so any method that touches them must run after
 * the builder that assigns them.
 */
class UserActivity : BaseActivity() {
    /**
     * Reads the same preferences file that setLocalKV writes. office_init and its click handler
     * read "user_links" through this method, while the other reads in this class go through
     * CommUrlApi.getLocalKV.
     */
    fun getLocalKV(context: Context, key: String): String {
        // Reads from the private preferences file "com.renlebex.hd100". A missing key returns the
        // default "".
        val dataPreferences=context.getSharedPreferences("com.renlebex.hd100",Context.MODE_PRIVATE)
        return dataPreferences.getString(key, "") as String
    }
    /**
     * Assigned at the end of head_layout with an empty LineAdapter list.
     */
    lateinit var lineAdapter: LineAdapter
    /**
     * Builds the top bar and its back button, title and logout button. Example for a 1080x1920 px
     * screen at density 3: x_dpi = 360 and y_dpi = 640 dp, so the bar is 640 * 0.07 = 44.8 dp
     * tall, which is about 134 px.
     */
    fun head_layout() {
        val dm = resources.displayMetrics
        val x_dpi = dm.widthPixels / dm.density
        val y_dpi = dm.heightPixels / dm.density
        window.decorView.setBackgroundResource(R.drawable.bg)
        // addContentView puts the bar on top of layout_line's views, inside the same content
        // frame, instead of replacing them.
        head_bg = FrameLayout(this)
        var params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            x_dpi,
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, params)
        //返回
        var head_back = ImageView(this)
        head_back?.setImageResource(R.drawable.back)
        // This button is the way back from this screen, because onBackPressed below is overridden
        // to do nothing.
        head_back?.setOnClickListener {
            this.finish()
        }
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.gravity = Gravity.LEFT
        params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Width and height are both y_dpi * 0.07, so the icon is a square as tall as the bar.
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(head_back, params)
        //name
        var head_name = TextView(this)
        head_name?.setText("设置中心")
        head_name?.setTextColor(Color.parseColor("#FCF1DE"))
        head_name?.setGravity(Gravity.CENTER)
        // setTextSize with a single float uses sp, so at x_dpi = 360 the title is 360 * 0.045 =
        // 16.2 sp.
        head_name?.setTextSize((x_dpi * 0.045).toFloat())
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.toFloat(),
            resources.displayMetrics
        ).toInt()
        // A left margin of 35% plus a width of 30% spans 35% to 65% of the screen, which centres
        // the title horizontally.
        params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.gravity = Gravity.LEFT
        params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(head_name, params)
        //退出登陆
        logoutBtn = TextView(this)
        logoutBtn?.setText("注销登录")
        logoutBtn?.setTextColor(Color.parseColor("#15BE78"))
        logoutBtn?.setTextSize((x_dpi * 0.045).toFloat())
        logoutBtn?.setGravity(Gravity.CENTER)
        logoutBtn?.setVisibility(View.GONE)
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.75).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.gravity = Gravity.LEFT
        params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(logoutBtn, params)
        logoutBtn!!.setOnClickListener(View.OnClickListener {

            // After logout the overlay shows and InfoTask runs again. The task re-reads
            // "user_token", so the branch it takes depends on what CommUrlApi.logout left stored.
            CommUrlApi.logout(this)
            showLoading()
            InfoTask().execute(this)
        })
        lineAdapter = LineAdapter(this)
        var mNodeList = ArrayList<LineItem>(0)
        lineAdapter.setList(mNodeList)
    }
    private lateinit var nodeList: ListView
    private lateinit var myListView: ListView
    private lateinit var account: TextView
    private lateinit var expireAccount: TextView
    private lateinit var more: TextView
    private lateinit var bottom_line: TextView
    /**
     * Adds the login button with its arrow, the account name and the expiry line. All of these sit
     * 5% in from the left edge and are 90% of the screen width wide.
     */
    fun layout_init() {
        val dm = resources.displayMetrics
        val x_dpi = dm.widthPixels / dm.density
        val y_dpi = dm.heightPixels / dm.density
        window.decorView.setBackgroundResource(R.drawable.bg)

        var params: FrameLayout.LayoutParams? = null
        var login_title = TextView(this)
        login_title?.setText("个人中心")
        login_title?.setSingleLine()
        login_title?.setEllipsize(TextUtils.TruncateAt.MIDDLE) //设置为左右浮动显示，中间用...代替
        login_title?.setTextColor(Color.parseColor("#FCF1DE"))
        login_title?.setTextSize((x_dpi * 0.055).toFloat())
        login_title?.setGravity(Gravity.CENTER)
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (y_dpi * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.gravity = Gravity.CENTER_HORIZONTAL
        params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.32).toFloat(),
            resources.displayMetrics
        ).toInt()
        params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        //账号框
        var login_node_bg = TextView(this)
        login_node_bg.setBackgroundColor(Color.parseColor("#2D3344"))
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        var gd = GradientDrawable()
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        gd.cornerRadius = radius
        gd.setColor(Color.parseColor("#2D3344"))
        login_node_bg.background = gd
        //头像
        var login_icon = ImageView(this)
        login_icon.setBackgroundResource(R.drawable.noavatar)
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.275).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.11).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        //登陆按钮
        loginBtn = TextView(this)
        loginBtn?.setText("注册/登录")
        loginBtn?.setSingleLine()
        loginBtn?.setEllipsize(TextUtils.TruncateAt.MIDDLE) //设置为左右浮动显示，中间用...代替
        loginBtn?.setTextColor(Color.parseColor("#FFFFFF"))
        loginBtn?.setTextSize((x_dpi * 0.055).toFloat())
        loginBtn?.setGravity(Gravity.CENTER_HORIZONTAL)
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        //箭头
        more = TextView(this)
        more!!.setBackgroundResource(R.drawable.arrow)
        val moreParams = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        moreParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.17).toFloat(),
            resources.displayMetrics
        ).toInt()
        moreParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.63).toFloat(),
            resources.displayMetrics
        ).toInt()
        moreParams.gravity = Gravity.LEFT
        moreParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        moreParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(more, moreParams)
        // The button is added after the arrow. Where the two overlap, the button is drawn on top
        // and gets the taps.
        addContentView(loginBtn, params)
        loginBtn?.setOnClickListener {

            val intent = Intent(this, LoginActivity::class.java)
            // Every child screen started here uses 0x8888, and onActivityResult refreshes on that
            // code whatever resultCode it receives.
            startActivityForResult(intent, 0x8888)
        }
        //用户名
        account = TextView(this)
        account?.setText("")
        account?.setSingleLine()
        account?.setEllipsize(TextUtils.TruncateAt.MIDDLE) //设置为左右浮动显示，中间用...代替
        account?.setTextColor(Color.parseColor("#FCF1DE"))
        account?.setTextSize((x_dpi * 0.05).toFloat())
        account?.setGravity(Gravity.CENTER_HORIZONTAL)
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        //用户名位置
        addContentView(account, params)
        //过期时间
        expireAccount = TextView(this)
        expireAccount?.setText("免费到期:0000-00-00 00:00:00")
        expireAccount?.setSingleLine()
        expireAccount?.setEllipsize(TextUtils.TruncateAt.MIDDLE) //设置为左右浮动显示，中间用...代替
        expireAccount?.setTextColor(Color.parseColor("#F2AA36"))
        expireAccount?.setTextSize((x_dpi * 0.035).toFloat())
        expireAccount?.setGravity(Gravity.CENTER_HORIZONTAL)
        params = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT  )
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.26).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (x_dpi * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        //过期时间位置
        addContentView(expireAccount, params)
    }

    private lateinit var loading_node_bg: FrameLayout
    /**
     * Builds the overlay that showLoading and hideLoading toggle. The backdrop has alpha 160 of
     * 255, about 63% dark, and is clickable, so while it is visible it takes the taps meant for
     * the views added before it. Views added later by layout_init and office_init sit above it in
     * the content frame.
     */
    fun loading_layout() {
        val dm = resources.displayMetrics
        val x_dpi = dm.widthPixels / dm.density
        val y_dpi = dm.heightPixels / dm.density

        var params: FrameLayout.LayoutParams? = null

        loading_node_bg = FrameLayout(this)
        val bgColor = Color.argb(160, 0, 0, 0)
        loading_node_bg.setBackgroundColor(bgColor)
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT)
        // CENTER_HORIZONTAL (1) plus CENTER_VERTICAL (16) gives 17, the same value as
        // Gravity.CENTER. Adding works because the two flags share no bits.
        params!!.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL
        addContentView(loading_node_bg, params)

        val loading_node = FrameLayout(this)
        loading_node.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node.setClickable(true)
        loading_node.setVisibility(View.VISIBLE)
        params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), resources.displayMetrics).toInt()
        // These explicit sizes replace MATCH_PARENT, so the inner box is a rounded square 24% of
        // the screen width on each side: 86.4 dp when x_dpi = 360.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.24).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.24).toFloat(), resources.displayMetrics).toInt()
        params!!.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL
        var gd = GradientDrawable()  //创建drawable
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat();
        gd.setCornerRadius(radius)
        gd.setColor(Color.parseColor("#678797"))
        loading_node.setBackground(gd)
        loading_node_bg.addView(loading_node, params)

        val loading_node_icon = ImageView(this)
        loading_node_icon.setBackgroundResource(R.drawable.loading)
        params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.1).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.1).toFloat(), resources.displayMetrics).toInt()
        // The two RELATIVE_TO_SELF 0.5f pairs put the pivot at the icon's centre, so it spins in
        // place.
        val rotateAnimation = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        // A 500 ms turn about the icon's centre, repeated for as long as the overlay shows.
        rotateAnimation.duration = 500
        rotateAnimation.repeatCount = Animation.INFINITE
        // fillAfter keeps the last rotated frame applied if the animation ever ends.
        rotateAnimation.fillAfter = true
        loading_node_icon.startAnimation(rotateAnimation)
        loading_node.addView(loading_node_icon, params)

        val loading_node_text = TextView(this)
        loading_node_text.setText("数据载入中...")
        loading_node_text.setTextColor(Color.rgb(255, 255, 255))
        // The label is sized from the screen height: 640 * 0.015 = 9.6 sp when y_dpi = 640.
        loading_node_text.setTextSize((y_dpi * 0.015).toFloat())
        loading_node_text.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL)
        params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The label is centred like the icon, and this top margin moves it down by 9.5% of the
        // screen width so it sits below the spinning icon.
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.095).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.25).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.1).toFloat(), resources.displayMetrics).toInt()
        loading_node.addView(loading_node_text, params)

    }
    fun showLoading() {
        // This toggles only the outer backdrop. The inner box inside it is always visible.
        loading_node_bg!!.setVisibility(View.VISIBLE)
    }
    /**
     * Called from InfoTask.onPostExecute on the main thread once a fetch ends, whether or not the
     * fetch returned any data.
     */
    fun hideLoading() {
        loading_node_bg!!.setVisibility(View.GONE)
    }
    private lateinit var loginBtn: TextView
    private lateinit var logoutBtn: TextView
    private lateinit var head_bg: FrameLayout

    /**
     * The builders must run before showLoading and before InfoTask finishes. showLoading needs
     * loading_node_bg, and updateTime needs loginBtn, logoutBtn, more, account and expireAccount,
     * so touching a lateinit field before it is assigned would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated first, and every view added later with addContentView is stacked
        // above it.
        setContentView(R.layout.layout_line)
        head_layout()
        loading_layout()
        layout_init()
        office_init()
        // This catch only covers what showLoading and execute throw on the main thread. An
        // exception inside doInBackground happens on the worker thread and does not reach it.
        try {
            showLoading()
            val infoTask = InfoTask()
            infoTask.execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Both calls get this activity as their context; what they do with it is defined in
        // CommUrlApi.
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * Refreshes the login-dependent views and the expiry text from the values that InfoTask's
     * update calls stored.
     */
    fun updateTime(){
        val userExpire = CommUrlApi.endtime(this)
        val cur_time = System.currentTimeMillis() / 1000
        val isLogin = CommUrlApi.isLogin(this)
        val dm = resources.displayMetrics
        val x_dpi = dm.widthPixels / dm.density
        val y_dpi = dm.heightPixels / dm.density
        account!!.text = CommUrlApi.getLocalKV(this, "user_nick")
        // The two branches are mirror images: logged in shows logout and the name, and logged out
        // shows the login button and its arrow. The paired views share the same screen area.
        if (CommUrlApi.isLogin(this)) {
            loginBtn!!.visibility = View.GONE
            more!!.visibility = View.GONE
            logoutBtn!!.visibility = View.VISIBLE
            account!!.visibility = View.VISIBLE
        } else {
            loginBtn!!.visibility = View.VISIBLE
            more!!.visibility = View.VISIBLE
            logoutBtn!!.visibility = View.GONE
            account!!.visibility = View.GONE
        }
        // SimpleDateFormat uses the default locale and time zone, so the expiry is shown in the
        // device's local time.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // VIP is checked first, so an account that is both VIP and unlimited shows the VIP expiry.
        // endtime is in seconds, and multiplying by 1000L gives the milliseconds Date expects,
        // done in Long arithmetic, so a seconds count near 1.7 billion does not overflow as Int
        // math would.
        if (CommUrlApi.isVip(this)) {
            expireAccount!!.text = "VIP到期: ${formatter.format(Date(userExpire * 1000L))}"
        } else if (CommUrlApi.isUnlimit(this)) {
            expireAccount!!.text = "已兑换永久免费"
        } else {
            expireAccount!!.text = "免费到期: ${formatter.format(Date(userExpire * 1000L))}"
        }
    }

    /**
     * commit writes on the calling thread and blocks until the value is stored. Its Boolean result
     * is ignored.
     */
    fun setLocalKV(context: Context, key: String ,value: String) {
        val dataPreferences=context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        val editor=dataPreferences.edit()
        editor.putString(key,value)
        editor.commit()
    }

    /**
     * Parses "user_links" into Office rows for the list. The value is expected to be a JSON array
     * of objects, each with optional "key", "value", "icon", "inapp" and "color"; a missing key
     * leaves that Office field at its default. An empty stored value gives an empty list, and
     * malformed JSON throws JSONException out of this method and so out of onCreate.
     */
    fun office_init(){
        val jsonString = getLocalKV(this, "user_links")
        val office_array = ArrayList<MainActivity.Office>(0)
        if (jsonString != "") {
            val json_data = JSONArray(jsonString)
            if (json_data.length() > 0) {
                // 0..length-1 is inclusive, so a 3-element array gives i = 0, 1, 2. The length
                // check above skips the loop for an empty array.
                for (i in 0..json_data.length() - 1) {
                    // Each element is turned into a string and parsed again, so any element that
                    // is not a JSON object throws JSONException.
                    val item = JSONObject(json_data[i].toString())
                    val office = MainActivity.Office()
                    if (item.has("key")) {
                        office.name = item.get("key").toString()
                    }
                    if (item.has("value")) {
                        office.url = item.get("value").toString()
                    }
                    if (item.has("icon")) {
                        office.icon = item.get("icon").toString()
                    }
                    if (item.has("inapp")) {
                        // "inapp" goes through its string form, so 1 or "1" becomes 1, and a
                        // non-numeric value such as "true" throws NumberFormatException.
                        office.inapp = Integer.parseInt(item.get("inapp").toString())
                    }
                    if (item.has("color")) {
                        office.color = item.get("color").toString()
                    }
                    office_array.add(office)
                }
            }

        }
        myListView = ListView(this)
        // A transparent background with no dividers lets the window background from head_layout
        // show between rows.
        myListView.setBackgroundColor(Color.parseColor("#00000000"))
        myListView.setDividerHeight(0)

        val dm = resources.displayMetrics
        val x_dpi = dm.widthPixels / dm.density
        val y_dpi = dm.heightPixels / dm.density
        val params=FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT  )
        params!!.topMargin=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.35).toFloat(), resources.displayMetrics).toInt()
        params.width= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x_dpi, resources.displayMetrics).toInt()
        // The list starts 35% of the width down and is y_dpi - 0.55 * x_dpi tall. At 360x640 dp
        // that is 640 - 198 = 442 dp, from 126 dp down to 568 dp, which leaves room for the 43.2
        // dp footer at the bottom.
        params.height= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (y_dpi-x_dpi*0.55).toFloat(), resources.displayMetrics).toInt()
        addContentView(myListView,params)


        val bottom_line = TextView(this)
        // The footer text is a fixed label followed by CommUrlApi.getVersionName.
        bottom_line.setText("黑洞加速器" + CommUrlApi.getVersionName(this))
        bottom_line.setTextColor(Color.parseColor("#FFFFFF"))
        bottom_line.setBackgroundColor(Color.parseColor("#00000000"))
        bottom_line.setTextSize((x_dpi * 0.035).toFloat())
        bottom_line.setGravity(Gravity.CENTER)
        var bottomLineParams = FrameLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT  )
        bottomLineParams!!.gravity = Gravity.BOTTOM
        // The explicit width and height replace MATCH_PARENT, and Gravity.BOTTOM pins the
        // 12%-of-width strip to the bottom of the content frame.
        bottomLineParams!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x_dpi, resources.displayMetrics).toInt()
        bottomLineParams!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (x_dpi*0.12).toFloat(), resources.displayMetrics).toInt()

        addContentView(bottom_line, bottomLineParams)
        // The adapter keeps the list parsed during setup; the click handler below does not use it.
        val officeAdapter = MainActivity.OfficeAdapter(this@UserActivity, R.layout.office_item, office_array)
        myListView.adapter = officeAdapter
        // Each tap parses "user_links" again, and position indexes that fresh list rather than the
        // adapter's copy. The click is only correct while both lists hold the same entries in the
        // same order.
        myListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            // 重新读取链接列表后按图标类型处理点击
            val jsonString = getLocalKV(this, "user_links")
            var office_list = ArrayList<MainActivity.Office>(0)
            if (jsonString != "") {
                val json_data = JSONArray(jsonString)
                if (json_data.length() > 0) {
                    for (i in 0..json_data.length() - 1) {
                        val item = JSONObject(json_data[i].toString())
                        val office = MainActivity.Office()
                        if (item.has("key")) {
                            office.name = item.get("key").toString()
                        }
                        if (item.has("value")) {
                            office.url = item.get("value").toString()
                        }
                        if (item.has("inapp")) {
                            office.inapp = Integer.parseInt(item.get("inapp").toString())
                        }
                        if (item.has("icon")) {
                            office.icon = item.get("icon").toString()
                        }
                        if (item.has("color")) {
                            office.color = item.get("color").toString()
                        }
                        office_list.add(office)
                    }
                }

            }
            // Logs the tapped row's icon name at error level with the tag "TAG".
            Log.e("TAG", "icon:" + office_list[position].icon.toString())
            // The icon name chooses the action: "list_share" opens FreeActivity, "list_vip" opens
            // VipActivity, and "list_faq" opens FaqActivity. Each is started with 0x8888, so
            // returning refreshes the screen.
            if (office_list[position].icon.toString() == "list_share"){
                val intent = Intent(this, FreeActivity::class.java)
                startActivityForResult(intent, 0x8888)
            } else if (office_list[position].icon.toString() == "list_vip"){
                val intent = Intent(this, VipActivity::class.java)
                startActivityForResult(intent, 0x8888)
            }else if (office_list[position].icon.toString() == "list_faq"){
                // Before FaqActivity opens, the row's url is stored under "api_faq" through
                // CommUrlApi.setLocalKV.
                CommUrlApi.setLocalKV(this,"api_faq",office_list[position].url.toString())
                val intent = Intent(this, FaqActivity::class.java)
                startActivityForResult(intent, 0x8888)
            } else if (office_list.size >= position + 1 && office_list[position].url.toString() != "") {

               // inapp == 1 sends the url to CommUrlApi.openCustomUrl. Any other value, including
               // the default when "inapp" was missing, sends it to CommUrlApi.openUrl.
               if (office_list[position].inapp == 1) {
                  CommUrlApi.openCustomUrl(this,office_list[position].url.toString())
               } else {
                CommUrlApi.openUrl(this, office_list[position].url.toString())
                }
            }
        }
    }

    /**
     * A nested, not inner, class with no reference to the activity of its own. It gets one only
     * through the Context passed to execute, which doInBackground casts to UserActivity, so
     * execute must be given a UserActivity.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj: JSONObject
        /**
         * Assigned on the worker thread in doInBackground and read on the main thread in
         * onPostExecute. AsyncTask runs the two in that order.
         */
        lateinit var _this: UserActivity
        lateinit var context: Context

        override fun onPreExecute() {

        }

        /**
         * The result string is not used. The overlay is hidden and the views refreshed even when
         * the fetch returned "".
         */
        override fun onPostExecute(result: String) {
            _this!!.hideLoading()
            _this!!.updateTime()
        }

        /**
         * A non-empty "user_token" selects the user-info request; otherwise the public-info
         * request runs. Each response is stored through its matching update call only when it is
         * non-empty, so an empty response leaves the values already stored in place.
         */
        override fun doInBackground(vararg contexts: Context): String {
            context = contexts[0]
            _this = context as UserActivity

            val userToken = CommUrlApi.getLocalKV(context, "user_token")
            var api_buffer: String
            if (userToken is String && userToken != "") {
                //已登录：获取并保存用户信息
                api_buffer = CommUrlApi.getUserInfo(context)

                if (api_buffer != "") {
                    CommUrlApi.updateUserInfo(context,api_buffer)
                }

            } else {
                //未登录：获取并保存公共信息
                api_buffer = CommUrlApi.getInfo(context)
                if (api_buffer != "") {
                    CommUrlApi.updateInfo(context,api_buffer)
                }
            }
            return api_buffer
        }
    }

    /**
     * Refreshes for any screen started with 0x8888, without checking resultCode or data, and does
     * not call the superclass method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 0x8888) {
            showLoading()
            InfoTask().execute(this)
        }
    }
    /**
     * With an empty body, the system back button does nothing on this screen, and only the
     * header's back arrow calls finish.
     */
    override fun onBackPressed() {
    }
}
