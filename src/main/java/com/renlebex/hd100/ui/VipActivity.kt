/*
 * Builds a plan-purchase screen in code on top of layout_line: a header bar, benefit labels, a
 * one-column grid of plans and a loading overlay, each stacked with addContentView. onCreate
 * builds the views, shows the overlay and starts ListTask. On a background thread, ListTask
 * fetches the plan list from the stored api_vips URL, parses the JSON into VipItem rows, picks a
 * default row and builds an adapter; its main-thread callback fills itemList, attaches the adapter
 * and hides the overlay. Tapping a row stores selectIndex and calls doPay, which requires login
 * and opens that plan's apiurl with request code 10086. onActivityResult uses request codes 10086,
 * 10087 and 10088 to tell returns from payment, login and order history apart.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * selectIndex, itemList and vipAdapter are shared with the nested ListTask, which writes
 * selectIndex and vipAdapter from its background thread and refills itemList in its main-thread
 * callback.
 */
class VipActivity : BaseActivity() {
    /**
     * The same list object is handed to every adapter, so refills change its contents in place and
     * never replace the reference.
     */
    private lateinit var itemList: ArrayList<VipItem>;
    private lateinit var  vipGridView: GridView;
    /**
     * Not private because ListTask swaps in a new adapter once a plan list has been parsed.
     */
    lateinit var vipAdapter:VipAdapter;
    private lateinit var buyVipBtn: TextView
    private lateinit var head_bg:FrameLayout;
    private lateinit var loading_node_bg:FrameLayout;

    /**
     * Row that doPay buys: set by a grid tap, or by ListTask to the last row whose issale flag is
     * 1, and otherwise left at 0.
     */
    private var selectIndex:Int=0;
    /**
     * Row of the latest doPay call, kept so openWebRetry reopens that same plan when the payment
     * page returns.
     */
    var _position:Int=0;

    /**
     * Mirrors the overlay state: 1 after showLoading and 0 after hideLoading.
     */
    private var loading=0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views added later with addContentView are layered over this layout in the order they are
        // added.
        setContentView(R.layout.layout_line)
        // Order matters for stacking: the header and labels go first, then the grid, and the
        // overlay last so that it covers everything else when visible.
        head_layout()
        list_layout()
        loading_layout()
        // itemList and its adapter must exist before ListTask starts, because onPostExecute refills
        // the list and attaches the adapter even when no plans were read.
        itemList=ArrayList<VipItem>(0);
        vipAdapter=VipAdapter(this,R.layout.grid_item,itemList);
        try {
            // The overlay is shown before the task starts and is hidden only in
            // ListTask.onPostExecute.
            showLoading()
            val listTask = ListTask()
            listTask.execute(this)
        }
        catch (ex:Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Called from ListTask.onPostExecute on the main thread once the grid has its adapter.
     */
    fun hideLoading() {
        loading=0
        loading_node_bg.visibility= View.GONE
        Log.e("TAG","VipTask hideLoading")
    }
    fun showLoading() {
        loading=1
        loading_node_bg.visibility= View.VISIBLE
        Log.e("TAG","VipTask showLoading")
    }

    /**
     * Every size is a fraction of the screen in dp turned back into pixels, so the layout scales
     * with the display: at 1080 px wide and density 3, screenWidth is 360 dp, and the 0.24 box is
     * 86.4 dp, which becomes 259 px.
     */
    fun loading_layout() {
        val density = this.resources.displayMetrics.density
        val screenWidth = this.resources.displayMetrics.widthPixels/density
        val screenHeight = this.resources.displayMetrics.heightPixels/density
        loading_node_bg= FrameLayout(this)
        // Alpha 0xa0 (160 of 255) dims the screen behind the overlay without hiding it.
        loading_node_bg!!.setBackgroundColor(Color.argb(0xa0,0x00,0x00,0x00))
        loading_node_bg.setVisibility(View.GONE)
        // Being clickable, the full-screen overlay consumes taps so the grid and header under it
        // cannot be used while loading.
        loading_node_bg.setClickable(true)
        var params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        params!!.gravity = Gravity.CENTER
        this.addContentView(loading_node_bg!!,params!!)
        val pdialog= FrameLayout(this)
        pdialog!!.setBackgroundColor(Color.argb(0xa0,0x00,0x00,0x00))
        pdialog!!.setClickable(true)
        pdialog!!.setVisibility(View.VISIBLE)
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,this.resources.displayMetrics).toInt()
        // The centered box is a square 0.24 of the screen width on each side.
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.24).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.24).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity = Gravity.CENTER
        var gradientDrawable = GradientDrawable()
        gradientDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.02).toFloat(),this.resources.displayMetrics).toInt().toFloat())
        gradientDrawable.setColor(Color.parseColor("#678797"))
        pdialog!!.setBackground(gradientDrawable)
        loading_node_bg.addView(pdialog!!,params!!)

        val iv= ImageView(this)
        iv.setBackgroundResource(R.drawable.loading)
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,this.resources.displayMetrics).toInt()
        params!!.gravity = Gravity.CENTER
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.1).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.1).toFloat(),this.resources.displayMetrics).toInt()
        // Spins the icon about its own center, one full turn every 500 ms, repeating until the
        // view is gone.
        var rotateAnim = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnim.setDuration(500)
        rotateAnim.setRepeatCount(Animation.INFINITE)
        rotateAnim.setFillAfter(true)
        iv.startAnimation(rotateAnim)
        pdialog.addView(iv,params!!)

        val tv= TextView(this)
        tv.setText("数据载入中...")
        tv.setTextColor(Color.rgb(255,255,255))
        tv.setTextSize((screenHeight*0.015).toFloat())
        tv.setGravity(Gravity.CENTER)
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // With CENTER gravity this top margin pushes the text down below the spinner by 0.095 of
        // the screen width.
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.095).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity = Gravity.CENTER
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.25).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.1).toFloat(),this.resources.displayMetrics).toInt()
        pdialog.addView(tv,params!!)
    }

    /**
     * Builds the header bar, the benefits card and the purchase tips. Positions use top and left
     * margins measured from the top-left of the content area, so each view's place is independent
     * of the others.
     */
    fun head_layout() {
        val density = this.resources.displayMetrics.density
        val screenWidth = this.resources.displayMetrics.widthPixels/density
        val screenHeight = this.resources.displayMetrics.heightPixels/density

        // Colors the whole window background, which shows through the transparent header and grid.
        val v: View = this.window.decorView
        v.setBackgroundColor(Color.parseColor("#F3F8FA"));

        head_bg= FrameLayout(this)
        head_bg!!.setBackgroundColor(Color.parseColor("#00000000"))
        var params=FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        // The header spans the full width and is 7% of the screen height tall.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screenWidth.toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.070).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(head_bg,params)

        var imageview = ImageView(this)
        imageview.setImageResource(R.drawable.back)
        // The back icon is the only control here that closes the screen, because onBackPressed is
        // overridden.
        imageview.setOnClickListener { finish() }
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.gravity = Gravity.LEFT
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.010).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.050).toFloat(),this.resources.displayMetrics).toInt()
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.060).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.060).toFloat(),this.resources.displayMetrics).toInt()
        head_bg.addView(imageview,params!!)

        var ttvView: TextView = TextView(this)
        ttvView.setText("VIP套餐购买")
        ttvView.setTextColor(Color.parseColor("#FCF1DE"))
        ttvView.setGravity(Gravity.CENTER)
        ttvView.setTextSize((screenWidth*0.04).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.00F,this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.35).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.30).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.080).toFloat(),this.resources.displayMetrics).toInt()
        head_bg.addView(ttvView,params!!);

        ttvView= TextView(this)
        ttvView.setText("历史订单")
        ttvView.setTextColor(Color.parseColor("#FCF1DE"))
        ttvView.setGravity(Gravity.CENTER)
        ttvView.setTextSize((screenWidth*0.04).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.00F,this.resources.displayMetrics).toInt()
        // Placed at 70% of the width, so this label fills the right-hand 30% of the header.
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.70).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.30).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.080).toFloat(),this.resources.displayMetrics).toInt()
        ttvView.setOnClickListener {
            // The label does nothing until an api_tickets value has been stored; with a value
            // present, the user is either sent to the order list or prompted to log in.
            var ticketsUrl=CommUrlApi.getLocalKV(this,"api_tickets")
            if(ticketsUrl!="") {
                if(CommUrlApi.isLogin(this)) {
                    val intent = Intent(this, TicketActivity::class.java)
                    // Request code 10088 makes onActivityResult ask whether the order was paid
                    // when the user comes back from the order list.
                    this.startActivityForResult(intent,10088);
                }
                else {
                    CommUrlApi.build_alert2(this,"提示","需要登录后才能查看","取消","立即登录",
                        {
                        },
                        {
                            // Request code 10087 makes onActivityResult reload the plan list after
                            // the login screen returns.
                            this.startActivityForResult(Intent(this,LoginActivity::class.java),10087);
                        })
                }
            }
        }
        head_bg.addView(ttvView,params!!)

        // Rounded translucent card that sits behind the two check icons and benefit lines.
        val vipinfoBgview = TextView(this)
        vipinfoBgview.setBackgroundColor(Color.parseColor("#33000000"))
        vipinfoBgview.setTextColor(Color.parseColor("#F2AA36"))
        vipinfoBgview.setGravity(Gravity.CENTER)
        vipinfoBgview.setTextSize((screenWidth*0.055).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.12).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.10).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.80).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.130).toFloat(),this.resources.displayMetrics).toInt()
        var gradientDrawable = GradientDrawable()
        // The corner radius is 5% of the screen width; for example, at 360 dp that is 18 dp.
        var cornerRad:Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.050).toFloat(),this.resources.displayMetrics).toInt();
        gradientDrawable.setCornerRadius(cornerRad.toFloat())
        gradientDrawable.setColor(Color.parseColor("#33000000"))
        vipinfoBgview.setBackground(gradientDrawable)
        this.addContentView(vipinfoBgview,params)

        val vipinfoTlabel = TextView(this)
        vipinfoTlabel.setText("开通黑洞VIP会员")
        vipinfoTlabel.setTextColor(Color.parseColor("#FCF1DE"))
        vipinfoTlabel.setGravity(Gravity.LEFT)
        vipinfoTlabel.setTextSize((screenWidth*0.04).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.200).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.50).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.080).toFloat(),this.resources.displayMetrics).toInt()

        val vipsubTlabel = TextView(this)
        vipsubTlabel.setText("VIP会员权益")
        vipsubTlabel.setTextColor(Color.parseColor("#FCF1DE"))
        vipsubTlabel.setGravity(Gravity.LEFT)
        vipsubTlabel.setTextSize((screenWidth*0.04).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.500).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.50).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.080).toFloat(),this.resources.displayMetrics).toInt()

        val vipGou = ImageView(this)
        vipGou.setBackgroundResource(R.drawable.yes)
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The two check icons sit 0.05 of the screen height apart, and each lines up with one of
        // the benefit labels added below (0.140 and 0.190).
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.145).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.15).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.025).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.025).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(vipGou,params!!)

        val vipGou2 = ImageView(this)
        vipGou2.setBackgroundResource(R.drawable.yes)
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.195).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.15).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.025).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.025).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(vipGou2,params!!)

        val linesLabel = TextView(this)
        linesLabel.setText("全球VIP线路，可自由选择切换")
        linesLabel.setTextColor(Color.parseColor("#FCF1DE"))
        linesLabel.setGravity(Gravity.CENTER_VERTICAL)
        linesLabel.setTextSize((screenHeight*0.015).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.140).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.24).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.65).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.035).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(linesLabel,params!!)

        val tiyanLabel = TextView(this)
        tiyanLabel.setText("所有线路不限速度，不限流量")
        tiyanLabel.setTextColor(Color.parseColor("#FCF1DE"))
        tiyanLabel.setGravity(Gravity.CENTER_VERTICAL)
        tiyanLabel.setTextSize((screenHeight*0.015).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.190).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.24).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.65).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.035).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(tiyanLabel,params!!)

        buyVipBtn = TextView(this)
        buyVipBtn.setText("立即支付开通")
        buyVipBtn.setBackgroundColor(Color.parseColor("#F3A925"))
        buyVipBtn.setTextColor(Color.parseColor("#FFFFFF"))
        buyVipBtn.setGravity(Gravity.CENTER)
        buyVipBtn.setTextSize((screenWidth*0.055).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The button's top is placed at 71.5% of the screen height.
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.715).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.9).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.07).toFloat(),this.resources.displayMetrics).toInt()
        var buyBtnDrawable = GradientDrawable()
        var cornerRad2: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.035).toFloat(),this.resources.displayMetrics).toInt();
        buyBtnDrawable.setCornerRadius(cornerRad2.toFloat())
        buyBtnDrawable.setColor(Color.parseColor("#F3A925"))
        buyVipBtn.setBackground(buyBtnDrawable)

        // Pays for whatever selectIndex holds at that moment, which is the default row chosen by
        // ListTask unless the user tapped another row.
        buyVipBtn.setOnClickListener { v ->
            Log.e("TAG","buy vip...")
            doPay();
        }



        var bforeLabel: TextView = TextView(this)
        bforeLabel.setText("购买前提示")
        bforeLabel.setTextColor(Color.parseColor("#FCF1DE"))
        bforeLabel.setGravity(Gravity.CENTER_HORIZONTAL)
        bforeLabel.setTextSize((screenWidth*0.04).toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The grid starts at 0.29 of the height and is 0.86 of the width tall, so this label sits
        // just under it, with a gap of 0.01 of the height.
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.3+screenWidth*0.86).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.25).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.50).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.08).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(bforeLabel,params!!)

        // The tip text is read from stored preferences through CommUrlApi and may contain HTML
        // tags.
        var buyTipInfo= CommUrlApi.getLocalKV(this,"api_vips_text")
        var buyTipLabel: TextView = TextView(this)
        // Replaced below by the HTML-parsed version before the view is added.
        buyTipLabel.setText(buyTipInfo)
        buyTipLabel.setTextColor(Color.parseColor("#FCF1DE"))
        buyTipLabel.setTextSize((screenHeight*0.018).toFloat())
        buyTipLabel.setSingleLine(false)
        buyTipLabel.setGravity(Gravity.LEFT)
        buyTipLabel.setLineSpacing((screenHeight*0.010).toFloat(), 1.toFloat())
        params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.35+screenWidth*0.86).toFloat(),this.resources.displayMetrics).toInt()
        params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params!!.gravity=Gravity.LEFT
        params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.9).toFloat(),this.resources.displayMetrics).toInt()
        params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.12).toFloat(),this.resources.displayMetrics).toInt()
        //内容应该用Html.fromHtml()包裹起来，不然样式标签无法解析
        //android 7.0或以上版本用fromHtml(String,Int)方法
        //否则用fromHtml(String)方法
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            buyTipLabel.setText(Html.fromHtml(buyTipInfo,Html.FROM_HTML_MODE_COMPACT));
        }
        else {
            buyTipLabel.setText(Html.fromHtml(buyTipInfo));
        }
        this.addContentView(buyTipLabel,params!!)
    }

    /**
     * Buys the plan at selectIndex. It needs a logged-in user; if the plan has enable_desc text,
     * the user first sees that message.
     */
    fun doPay() {
        Log.e("TAG","doPay....")
        // Kept for openWebRetry, which reopens this row if the payment page comes back with a
        // non-zero result.
        _position =selectIndex!!
        var buyVip = itemList.get(selectIndex!!)
        var payChannel_WX = 0
        var payChannel_ZFB = 0
        if(CommUrlApi.canOpenUrl(this,"weixin://"))
        {
            payChannel_WX = 1
        }
        if(CommUrlApi.canOpenUrl(this,"alipay://"))
        {
            payChannel_ZFB = 1
        }
        // 附加本机可用的支付渠道参数
        var strEnbleRole =  "&weixin=" + payChannel_WX.toString() + "&alipay=" + payChannel_ZFB.toString()
        // When not logged in, a dialog is shown instead of the payment page; choosing login starts
        // LoginActivity with 10087, which later reloads the list.
        if(!CommUrlApi.isLogin(this)) {
            CommUrlApi.build_alert2(this,"提示","需要登录后才能购买","取消","立即登录",
                {
                },
                {
                    this.startActivityForResult(Intent(this,LoginActivity::class.java),10087);
                })
        }
        else
        {
            // A plan with no enable_desc opens its payment page straight away, whatever its enable
            // value.
            if(buyVip.enable_desc=="") {
                Log.e("TAG",CommUrlApi.build_url(this,buyVip.apiurl,strEnbleRole))
                CommUrlApi.openCustomUrlnew(
                    this,
                    CommUrlApi.build_url(this,buyVip.apiurl,strEnbleRole),10086
                );
            }
            else
            {
                CommUrlApi.build_alert(this,"提示",buyVip.enable_desc,"确定",{
                    // The message is always shown, but only a plan with enable 1 goes on to the
                    // payment page; with enable 0, pressing the button just closes the alert.
                    if(buyVip.enable==1) {
                        CommUrlApi.openCustomUrlnew(this,CommUrlApi.build_url(this,buyVip.apiurl,strEnbleRole),10086);
                    }
                });
            }

        }
    }

    /**
     * Overriding with an empty body and no super call means the system back action does not close
     * this screen.
     */
    override fun onBackPressed()
    {
    }

    /**
     * Routes returns by request code: 10086 is the payment page, 10088 is the order list and 10087
     * is the login screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("TAG","requestCode : " + requestCode.toString()  + ", " + "resultCode : " + resultCode.toString())
        if(requestCode== 10086 || requestCode== 10088) {
            // A payment return with any result other than 0 (RESULT_CANCELED) reopens the same
            // plan's page; a 0 result from payment, or any return from the order list, falls
            // through to the paid-or-not dialog.
            if(requestCode== 10086 && resultCode!=0) {
                //webview支付返回，需要重试支付
                openWebRetry();
            }
            else
            {
                CommUrlApi.build_alert2(this,"支付提示","是否已完成订单支付?","未支付","支付完成",
                    {
                    },
                    {
                        // Confirming payment starts CommUrlApi.InfoTask with this activity and
                        // closes the screen right after, without waiting for the task to finish.
                        val infoTask = CommUrlApi.InfoTask()
                        infoTask.execute(this)
                        finish();
                    })
            }
        }
        else if(requestCode==10087) {
            // After login, the plan list is fetched again behind the overlay, since the rows may
            // depend on the user.
            showLoading()
            val listTask = ListTask()
            listTask.execute(this)
        }

    }

    /**
     * Reads a string from the private preferences file named com.renlebex.hd100; a missing key
     * yields the "" default, so the !! does not throw for absent keys.
     */
    fun getLocalKV(context: Context,key: String): String {
        var sharedPreferences: SharedPreferences =context.getSharedPreferences(
            "com.renlebex.hd100",
            Context.MODE_PRIVATE
        )
        var strVal=sharedPreferences.getString(key,"")!!
        return strVal
    }

    fun setLocalKV(context: Context,key: String,value: String) {
        var sharedPreferences: SharedPreferences =context.getSharedPreferences(
            "com.renlebex.hd100",
            Context.MODE_PRIVATE
        )
        var editor = sharedPreferences.edit()
        editor.putString(key,value)
        // commit writes the change synchronously; its boolean success result is ignored.
        editor.commit()
    }

    /**
     * Loads the plan list off the main thread. The activity is passed as the single execute
     * argument and is cast back to VipActivity, so only a VipActivity may start it.
     */
    class ListTask : AsyncTask<Context, Void, String>() {
        /**
         * Set in doInBackground, which always runs before onPostExecute reads it.
         */
        lateinit var _this: VipActivity
        lateinit var context: Context
        lateinit var jsonObj:JSONObject
        // The plans read in the background, which onPostExecute puts into itemList on the main
        // thread. It stays null when no list endpoint is stored.
        var loadedItems: ArrayList<VipItem>? = null
        /**
         * Returns the raw JSON text, or "" when no URL is stored or parsing fails; onPostExecute
         * does not read this value.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this=context as VipActivity
            return getVipList(context)
        }

        override fun onPreExecute() {
        }

        override fun onPostExecute(result: String) {
            // Runs on the main thread, so refilling the list the grid reads, attaching the adapter
            // and hiding the overlay are safe UI calls here.
            Log.e("TAG","VipTask onPostExecute " +  _this.selectIndex.toString())
            // When the fetch ran, itemList is replaced even by an empty result, so a failed fetch
            // clears the grid; when no URL is stored, loadedItems stays null and the old rows
            // remain.
            loadedItems?.let {
                _this.itemList.clear()
                _this.itemList.addAll(it)
            }
            // This is either the adapter built in getVipList or, when no result array was parsed,
            // the one made in onCreate; both wrap the same itemList.
            _this.vipGridView.setAdapter(_this.vipAdapter)
            _this.vipAdapter!!.notifyDataSetChanged();
            _this.hideLoading()
        }

        /**
         * Same private-preferences write as the activity's setLocalKV, usable from the task
         * without an activity reference.
         */
        fun setLocalKV(context: Context,key: String,value: String) {
            var sharedPreferences: SharedPreferences =context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            )
            var editor = sharedPreferences.edit()
            editor.putString(key,value)
            editor.commit()
        }

        /**
         * Same private-preferences read as the activity's getLocalKV: a missing key gives "".
         */
        fun getLocalKV(context: Context,key: String): String {
            var sharedPreferences: SharedPreferences =context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            )
            var strVal=sharedPreferences.getString(key,"")!!
            return strVal
        }

        /**
         * Expects a JSON object whose result field holds an array of plans. Each plan has
         * top-level fields and a nested ps object, and every listed key is optional except ps.
         */
        fun getVipList(context: Context):String {
            var strUrl=CommUrlApi.getLocalKV(context,"api_vips")
            Log.e("TAG","_api:"+strUrl)
            // With no api_vips URL stored, nothing is fetched and loadedItems stays null.
            if(strUrl=="") {
                return ""
            }
            // Created before the request, so every later early return still leaves an empty list
            // for onPostExecute to apply.
            loadedItems=ArrayList<VipItem>(0)
            var strJson=CommUrlApi.getAction(context,strUrl)
            lateinit var obj: JSONObject
            // An empty response skips parsing, leaving loadedItems empty and the adapter
            // unchanged.
            if(strJson.length>0) {
                try {
                    jsonObj= JSONObject(strJson)
                }
                catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                if(jsonObj.has("result")) {
                    // A result field whose text form is empty is treated as no plans.
                    if(jsonObj.get("result").toString()!="") {
                        val planArray: JSONArray = jsonObj.get("result") as JSONArray
                        for (i in 0..planArray.length() - 1) {
                            obj = planArray.get(i) as JSONObject
                            var vipItemInst=VipItem();
                            // Every parsed row gets typeindex 0.
                            vipItemInst.typeindex=0
                            if(obj.has("id")) {
                                // Going through toString lets a field arrive as either a JSON
                                // number or a numeric string: 5 and "5" both become 5.
                                vipItemInst.id=obj.get("id").toString().toInt()
                            }
                            if(obj.has("apiurl")) {
                                vipItemInst.apiurl=obj.get("apiurl").toString()
                            }
                            if(obj.has("enable")) {
                                vipItemInst.enable=obj.get("enable").toString().toInt()
                            }
                            if(obj.has("enable_desc")) {
                                vipItemInst.enable_desc=obj.get("enable_desc").toString()
                            }
                            if(obj.has("level")) {
                                vipItemInst.level=obj.get("level").toString().toInt()
                            }
                            // Display fields (title, sale flags, prices and descriptions) are read
                            // from the nested ps object.
                            val props : JSONObject = obj.get("ps") as JSONObject
                            if(props.has("title")) {
                                vipItemInst.name=props.get("title").toString()
                            }
                            if(props.has("isprom")) {
                                vipItemInst.isprom=props.get("isprom").toString().toInt()
                            }
                            if(props.has("issale")) {
                                vipItemInst.insale=props.get("issale").toString().toInt()
                            }
                            if(props.has("sale_left")) {
                                // The stored value is 100 times the field: sale_left 3 becomes
                                // 300, and sale_time works the same way.
                                vipItemInst.insale_left=props.get("sale_left").toString().toInt()*100
                            }
                            if(props.has("sale_time")) {
                                vipItemInst.sale_time=props.get("sale_time").toString().toInt()*100
                            }
                            if(props.has("price")) {
                                vipItemInst.sale_price=props.get("price").toString().toInt()
                            }
                            if(props.has("o_price")) {
                                vipItemInst.old_price=props.get("o_price").toString().toInt()
                            }
                            if(props.has("mid_desc")) {
                                vipItemInst.mid_desc=props.get("mid_desc").toString()
                            }
                            if(props.has("right_desc")) {
                                vipItemInst.right_desc=props.get("right_desc").toString()
                            }

                            // Later rows overwrite earlier ones, so the last on-sale row wins; for
                            // issale values 0, 1, 1 the default becomes row 2. With no on-sale
                            // row, selectIndex keeps its previous value.
                            if(vipItemInst.insale==1) {
                                _this.selectIndex=i
                            }

                            loadedItems!!.add(vipItemInst)
                        }
                        // The adapter is created here on the background thread, after the whole
                        // list is read. It carries the chosen default row and is only filled and
                        // attached to the grid in onPostExecute.
                        _this.vipAdapter = VipAdapter(_this, R.layout.grid_item, _this.itemList)
                        _this.vipAdapter!!.defaultIndex = (_this.selectIndex);
                    }
                }
            }
            // Returns the raw response even when it held no result array, so a non-empty return
            // does not mean that plans were found.
            return strJson;
        }
    }

    /**
     * Builds the plan grid as a single full-width column and sends each tap straight to
     * selectItem.
     */
    fun list_layout() {
        val density = this.resources.displayMetrics.density
        val screenWidth = this.resources.displayMetrics.widthPixels/density
        val screenHeight = this.resources.displayMetrics.heightPixels/density
        vipGridView= GridView(this);
        vipGridView!!.setBackgroundColor(Color.parseColor("#00000000"))
        // With one column stretched to the full width, each plan row spans the screen.
        vipGridView!!.setColumnWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screenWidth,this.resources.displayMetrics).toInt());
        vipGridView!!.setNumColumns(1);
        vipGridView!!.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // These spacing values are in pixels, not dp, so they do not scale with density.
        vipGridView!!.setHorizontalSpacing(5);
        vipGridView!!.setVerticalSpacing(5);
        val params=FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT)
        // Starts at 29% of the screen height, below the benefits card. Its height of 0.86 ×
        // screenWidth is reused by the tip labels to sit under the grid.
        params.topMargin=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight*0.29).toFloat(),this.resources.displayMetrics).toInt()
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screenWidth.toFloat(),this.resources.displayMetrics).toInt()
        params.height= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth*0.86).toFloat(),this.resources.displayMetrics).toInt()
        this.addContentView(vipGridView!!,params);

        // A tap buys immediately instead of only highlighting the row.
        vipGridView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            selectItem(position)
        }
    }

    /**
     * Stores the tapped row as the selection and starts the purchase for it.
     */
    fun selectItem(position: Int) {
        selectIndex=position
        doPay()
    }

    /**
     * Reopens the payment page of the row saved in _position by the latest doPay.
     */
    fun openWebRetry() {
        var position=_position!!
        var _item = itemList.get(position)
        // The URL is rebuilt with an empty suffix, so the payment-channel flags from doPay are not
        // sent on a retry.
        CommUrlApi.openUrl(this, CommUrlApi.build_url(this, _item.apiurl,""))
    }
}
