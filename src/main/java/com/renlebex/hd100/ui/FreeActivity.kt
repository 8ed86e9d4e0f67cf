/*
 * Shows an exchange screen where a logged-in user picks one item from a server-provided list and
 * exchanges for it. onCreate builds every view in code, sized as fractions of the screen in dp,
 * then starts ListTask. ListTask fetches and parses the list off the UI thread, and its
 * onPostExecute fills itemList, attaches the adapter, marks the default row and hides the loading
 * overlay. Tapping a row goes through selectItem, which restyles rows and records selectIndex. The
 * bottom button calls doAction, which checks login and the item's enable fields before
 * ExchangeTask sends the selected item's apiurl and shows the server's reply.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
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
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.view.animation.Animation
import android.view.animation.RotateAnimation

import com.renlebex.hd100.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * itemList, selectIndex and vipAdapter are shared with the nested tasks, which reach them through
 * the FreeActivity passed to execute. The views they touch are created in head_layout, list_layout
 * and loading_layout, so those must run before any task finishes.
 */
class FreeActivity : BaseActivity() {
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var vipGridView: GridView
    /**
     * ListTask replaces this on the background thread after a successful parse. onPostExecute
     * attaches whichever instance is current at that moment.
     */
    lateinit var vipAdapter: FreeAdapter
    private lateinit var itemList: ArrayList<FreeItem>
    /**
     * Index into itemList of the chosen row. It is written by selectItem and by ListTask, and
     * ExchangeTask reads it when it runs.
     */
    private var selectIndex = 0
    /**
     * 1 while the loading overlay is shown and 0 otherwise, kept in step by showLoading and
     * hideLoading.
     */
    private var loading = 0
    /**
     * Created in head_layout. selectItem overwrites its text with the selected item's name.
     */
    private lateinit var buyVipBtn: TextView

    override
    /**
     * Only two request codes are handled, and resultCode is never checked. 10087 comes back from
     * the login screen started in doAction and reloads the list. 10086 asks whether payment
     * finished, and only the 支付完成 choice refreshes account info and closes this screen.
     */
    fun onActivityResult(requestCode: Int,
                         resultCode: Int,
                         data: Intent?)
    {
        if (requestCode == 10086) {
            CommUrlApi.build_alert2(this, "提示", "是否已完成订单支付?", "未支付", "支付完成",
                    {
                    },
                    {
                        // 是否已经完成支付，去后台查询个人信息
                        val task = CommUrlApi.InfoTask()
                        task.execute(this)
                        finish()
                    }
            )
        } else if (requestCode == 10087) {
            showLoading()
            val task = ListTask()
            task.execute(this)
        }
    }

    override
    /**
     * The body is empty and super is not called, so the system back key leaves this screen open.
     * The header back button, which calls finish(), is the way out.
     */
    fun onBackPressed() {

    }
    override
    protected
    /**
     * Views added through addContentView stack in call order. The grid therefore lies above the
     * header views, and the loading overlay, added last, covers everything. head_layout must also
     * run before any selectItem call, because it creates buyVipBtn.
     */
    fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()

        // itemList and its adapter must exist before ListTask starts, because onPostExecute refills
        // the list and attaches the adapter even when no items were read.
        itemList = arrayListOf<FreeItem>()
        vipAdapter = FreeAdapter(this, R.layout.grid_item, itemList)
        try {
            // The overlay is shown before the task starts, so it stays visible for the whole
            // request until ListTask.onPostExecute hides it.
            showLoading()
            val task = ListTask()
            task.execute(this)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acts on itemList[selectIndex] and checks three cases in order. If not logged in, it offers
     * the login screen with request code 10087. If enable_desc is non-empty, that text is shown
     * first. Otherwise ExchangeTask starts at once. ExchangeTask reads selectIndex again when it
     * runs, so the row selected at that moment is the one sent.
     */
    fun doAction() {
        // On an empty list there is nothing to exchange, so the tap does nothing.
        val item = itemList.getOrNull(selectIndex) ?: return

        // Each flag is 1 when CommUrlApi.canOpenUrl accepts the scheme and 0 otherwise. For
        // example, only the first scheme available gives "&weixin=1&alipay=0".
        val hasWeixin = if (CommUrlApi.canOpenUrl(this, "weixin://")) 1 else 0
        val hasAlipay = if (CommUrlApi.canOpenUrl(this, "alipay://")) 1 else 0
        val apiUrlParams = "&weixin=" + hasWeixin.toString() + "&alipay=" + hasAlipay.toString()

        if (!CommUrlApi.isLogin(this)) {
            CommUrlApi.build_alert2(this, "提示", "需要登录后才能进行兑换", "取消", "立即登录",
                    {
                        // 不登录
                    },
                    {
                        // 立即登录
                        val i = Intent(this, LoginActivity::class.java)
                        startActivityForResult(i, 10087)
                    }
            )
        }
        else if (item.enable_desc != "") {
            CommUrlApi.build_alert(this, "提示", item.enable_desc, "确定",
                    {
                        // When enable is not 1, 确定 only closes the alert and no request is sent.
                        if (item.enable == 1) {
                            showLoading()
                            val task = ExchangeTask()
                            task.execute(this)
                        }
                    }
            )
        }
        else {
            val task = ExchangeTask()
            Log.e("TAG", CommUrlApi.build_url(this, item.apiurl, apiUrlParams))
            showLoading()
            task.execute(this)
        }
    }

    /**
     * Reads from the private preferences file com.renlebex.hd100. A missing key returns the ""
     * default.
     */
    fun getLocalKV(context: Context, key: String): String {
        val pref = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        val data = pref.getString(key, "")
        return data!!
    }

    /**
     * commit writes synchronously on the calling thread, into the same file that getLocalKV reads.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val pref = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        val e = pref.edit()
        e.putString(key, value)
        e.commit()
    }

    /**
     * sw and sh are the screen width and height in dp. Every size below is a fraction of them,
     * converted back to pixels with applyDimension. For a 1080x2340 px screen at density 3, sw =
     * 360 and sh = 780, so the header is 360 dp wide and 54.6 dp (about 163 px) high. Only the
     * back button, title and numberLabel go into head_bg. The other views go straight into the
     * content frame, so their topMargin counts from the top of the content.
     */
    fun head_layout() {
        val sw = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val sh = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#00000000"))

        var params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sw, resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, params)

        val backButton = ImageView(this)
        backButton.setImageResource(R.drawable.back)
        backButton.setOnClickListener {
            finish()
        }
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.01).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.02).toFloat(), resources.displayMetrics).toInt()
        // The back button is a square, sh * 0.06 on each side (46.8 dp when sh = 780).
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.06).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.06).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(backButton, params)

        val titleLabel = TextView(this)
        titleLabel.setText("兑换中心")
        titleLabel.setTextColor(Color.parseColor("#FCF1DE"))
        titleLabel.gravity = Gravity.CENTER
        // setTextSize(float) takes sp, so with sw = 360 the title is 14.4 sp.
        titleLabel.setTextSize((sw * 0.04).toFloat())
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.25).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * (0.5)).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.08).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(titleLabel, params)

        val numberLabel = TextView(this)
        numberLabel.setText("获取光子")
        numberLabel.setTextColor(Color.parseColor("#15BE78"))
        numberLabel.gravity = Gravity.CENTER
        numberLabel.setTextSize((sw * 0.04).toFloat())
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.75).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.25).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.08).toFloat(), resources.displayMetrics).toInt()
        // Both this label and msgBox open ShareActivity when tapped.
        numberLabel.setOnClickListener {
            val share_activity = Intent(this, ShareActivity::class.java)
            startActivity(share_activity)
        }
        head_bg.addView(numberLabel, params)

        // The count is read once, from the share_mz key, when the header is built. Nothing in this
        // class updates the label later.
        val photon_count = CommUrlApi.getLocalKV(this, "share_mz")
        val tipsLabel = TextView(this)
        tipsLabel.setText("目前拥有" + photon_count + "个光子")
        tipsLabel.setTextColor(Color.parseColor("#F2AA36"))
        tipsLabel.gravity = Gravity.CENTER
        tipsLabel.setTextSize((sw * 0.04).toFloat())
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.05).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sw.toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.08).toFloat(), resources.displayMetrics).toInt()
        addContentView(tipsLabel, params)

        buyVipBtn = TextView(this)
        buyVipBtn.setText("立即使用光子兑换")
        buyVipBtn.setBackgroundColor(Color.parseColor("#15BE78"))
        buyVipBtn.setTextColor(Color.parseColor("#FFFFFF"))
        buyVipBtn.gravity = Gravity.CENTER
        buyVipBtn.setTextSize((sw * 0.055).toFloat())
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // 位于兑换列表(高度 sw * 0.75)下方
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.18 + sw * 0.75).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.10).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.80).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.06).toFloat(), resources.displayMetrics).toInt()
        val myGrad = GradientDrawable()
        // A radius of sh * 0.035 is more than half the button height of sh * 0.06, so both ends
        // come out fully rounded.
        myGrad.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.035).toFloat(), resources.displayMetrics).toInt().toFloat()
        myGrad.setColor(Color.parseColor("#15BE78"))
        buyVipBtn.background = myGrad
        buyVipBtn.setOnClickListener {
            Log.e("TAG", "buy vip...")
            doAction()
        }
        addContentView(buyVipBtn, params)

        val msgLabel = TextView(this)
        msgLabel.setText("兑换规则说明")
        msgLabel.setTextColor(Color.parseColor("#FCF1DE"))
        msgLabel.gravity = Gravity.CENTER_HORIZONTAL
        msgLabel.setTextSize((sw * 0.04).toFloat())
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The button ends at sh * 0.24 + sw * 0.75, so this label starts sh * 0.02 below it.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.26 + sw * 0.75).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sw.toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.06).toFloat(), resources.displayMetrics).toInt()
        addContentView(msgLabel, params)

        // The stored text is treated as HTML. The plain text set on the next line is replaced by
        // the rendered version further down.
        val msgContent = CommUrlApi.getLocalKV(this, "api_free_text")

        val msgBox = TextView(this)
        msgBox.text = msgContent
        msgBox.setTextColor(Color.parseColor("#FCF1DE"))
        msgBox.setTextSize((sh * 0.018).toFloat())
        msgBox.setSingleLine(false)
        msgBox.gravity = Gravity.LEFT
        msgBox.setLineSpacing((sh * 0.01).toFloat(), 1.0f)
        params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.30 + sw * 0.75).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.05).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.90).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.12).toFloat(), resources.displayMetrics).toInt()
        // FROM_HTML_MODE_COMPACT needs API 24 (N), so older devices use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msgBox.setText(Html.fromHtml(msgContent, Html.FROM_HTML_MODE_COMPACT))
        } else {
            msgBox.setText(Html.fromHtml(msgContent))
        }
        addContentView(msgBox, params)
        msgBox.setOnClickListener {
            val share_activity = Intent(this, ShareActivity::class.java)
            startActivity(share_activity)
        }
    }

    /**
     * Builds a one-column grid as wide as the screen, placed sh * 0.13 from the top. Its fixed
     * height of sw * 0.75 (270 dp when sw = 360) overrides the MATCH_PARENT height. No adapter is
     * set here; ListTask.onPostExecute attaches it.
     */
    fun list_layout() {
        val sw = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val sh = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        vipGridView = GridView(this)
        vipGridView.setBackgroundColor(Color.parseColor("#00000000"))
        vipGridView.setColumnWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sw, resources.displayMetrics).toInt())
        vipGridView.setNumColumns(1)
        vipGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)
        // These spacings are plain pixels, not dp, so they do not scale with density the way the
        // other sizes do.
        vipGridView.setHorizontalSpacing(5)
        vipGridView.setVerticalSpacing(5)
        var params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sh * 0.13).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.75).toFloat(), resources.displayMetrics).toInt()
        addContentView(vipGridView, params)

        // The position passed here is the adapter position, which selectItem maps to a visible
        // child.
        vipGridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectItem(position)
            }
        }
    }

    /**
     * Builds the loading overlay. It fills the screen in black at alpha 160 of 255 and starts GONE
     * until showLoading. Because it is clickable, taps made while it shows stop at the overlay and
     * do not reach the grid or the button underneath. A centered box, sw * 0.24 square, holds the
     * spinning icon and the label.
     */
    fun loading_layout() {
        val sw = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val sh = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        var params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        addContentView(loading_node_bg, params)

        val loading_bg = FrameLayout(this)
        // The rounded drawable assigned below replaces this black background as the box's
        // background.
        loading_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_bg.setClickable(true)
        loading_bg.setVisibility(View.VISIBLE)
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.24).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.24).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER
        var myGrad = GradientDrawable()
        myGrad.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat()
        myGrad.setColor(Color.parseColor("#678797"))
        loading_bg.background = myGrad
        loading_node_bg.addView(loading_bg, params)

        val loadingIcon = ImageView(this)
        loadingIcon.setBackgroundResource(R.drawable.loading)
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.10).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.10).toFloat(), resources.displayMetrics).toInt()
        val rotate = RotateAnimation(
                0f,
                360f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
        )
        // The icon turns once every 500 ms for as long as the overlay shows.
        rotate.setDuration(500)
        rotate.setRepeatCount(Animation.INFINITE)
        rotate.fillAfter = true
        loadingIcon.startAnimation(rotate)
        loading_bg.addView(loadingIcon, params)

        val loadingLabel = TextView(this)
        loadingLabel.setText("数据载入中...")
        loadingLabel.setTextColor(Color.rgb(255, 255, 255))
        loadingLabel.setTextSize((sh * 0.015).toFloat())
        loadingLabel.gravity = Gravity.CENTER
        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // With CENTER gravity, the top margin pushes the label down by sw * 0.095 (34.2 dp when sw
        // = 360), below the centered 36 dp icon.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.095).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.25).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.10).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(loadingLabel, params)
    }

    /**
     * This and hideLoading change view visibility, so they are called on the UI thread: from
     * onCreate, click handlers, onActivityResult and the tasks' onPostExecute.
     */
    fun showLoading() {
        loading = 1
        loading_node_bg.visibility = View.VISIBLE
        Log.e("TAG", "VipTask showLoading")
    }

    fun hideLoading() {
        loading = 0
        loading_node_bg.visibility = View.GONE
        Log.e("TAG", "VipTask hideLoading")
    }

    /**
     * getChildAt takes an index among the visible rows, so adapter positions are shifted by
     * firstVisiblePosition. For example, with firstIndex 2, selectIndex 3 and position 5, children
     * 1 and 3 are used. Rows are restyled only when both the old and the new row are on screen.
     * The button text and selectIndex always change. position must be a valid index into itemList.
     */
    fun selectItem(position: Int) {
        val sw = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val sh = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val firstIndex = vipGridView.firstVisiblePosition

        val selectView = vipGridView.getChildAt(selectIndex - firstIndex)
        val newSelectView = vipGridView.getChildAt(position - firstIndex)
        // The casts below expect each row's tag to be a FreeAdapter.ViewHolder.
        if (selectView != null && selectView.tag != null && newSelectView != null && newSelectView.tag != null) {
            val selectViewHolder = selectView.tag as FreeAdapter.ViewHolder
            var myGrad = GradientDrawable()
            myGrad.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.025).toFloat(), resources.displayMetrics).toInt().toFloat()
            // The old row gets a grey stroke and the yes_black icon. When position equals
            // selectIndex, both views are the same row, and the green styling below is applied
            // last, so the row stays selected.
            myGrad.setStroke(2, Color.parseColor("#CCCCCC"))
            myGrad.setColor(Color.parseColor("#203D52"))
            selectViewHolder.mBlockView.background = myGrad
            selectViewHolder.mCheckView.setImageResource(R.drawable.yes_black)

            val newSelectViewHolder = newSelectView.tag as FreeAdapter.ViewHolder
            myGrad = GradientDrawable()
            myGrad.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (sw * 0.025).toFloat(), resources.displayMetrics).toInt().toFloat()
            myGrad.setStroke(2, Color.parseColor("#15BE78"))
            myGrad.setColor(Color.parseColor("#203D52"))
            newSelectViewHolder.mBlockView.background = myGrad
            newSelectViewHolder.mCheckView.setImageResource(R.drawable.yes)
        }
        buyVipBtn.setText(itemList[position].name)
        selectIndex = position
    }

    /**
     * A nested class that reaches the activity by casting the Context given to execute. That
     * Context must therefore be a FreeActivity, or doInBackground throws ClassCastException. The
     * list is read and parsed in doInBackground, and only onPostExecute, on the UI thread, touches
     * the views and itemList.
     */
    class ListTask : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj: JSONObject
        lateinit var context: Context
        lateinit var _this: FreeActivity
        // The items read in the background, which onPostExecute puts into itemList on the UI
        // thread. It stays null when no api_free URL is stored.
        var loadedItems: ArrayList<FreeItem>? = null

        override fun onPreExecute() {

        }

        /**
         * onPostExecute depends on _this being set here, and doInBackground always runs before it.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as FreeActivity
            return getVipList(context)
        }

        /**
         * Reads the same preferences file as FreeActivity.getLocalKV and returns "" for a missing
         * key.
         */
        fun getLocalKV(context: Context, key: String): String {
            val pref = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            val data = pref.getString(key, "")
            return data!!
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val pref = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            val e = pref.edit()
            e.putString(key, value)
            e.commit()
        }

        /**
         * Returns the raw response body, or "" when no URL is stored or the body is not valid
         * JSON; onPostExecute ignores this value. It runs on the background thread and writes
         * _this.selectIndex and _this.vipAdapter there. onPostExecute reads both afterwards.
         */
        fun getVipList(context: Context): String {
            val url = CommUrlApi.getLocalKV(context, "api_free")
            Log.e("TAG", "_api:" + url)

            // Without an api_free URL, the method returns before clearing itemList or creating a new
            // adapter.
            if (url == "") {
                return ""
            }

            // The new list starts empty before the request, so an empty or unparsable response
            // leaves itemList empty.
            loadedItems = arrayListOf<FreeItem>()

            val data = CommUrlApi.getAction(context, url)
            if (data.length > 0) {
                try {
                    jsonObj = JSONObject(data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }

                // Parsing needs a "result" key whose value is not "". For example, {"result":""}
                // leaves loadedItems empty.
                if (jsonObj.has("result")) {
                    if (jsonObj.get("result").toString() != "") {
                        val arr = jsonObj.get("result") as JSONArray
                        // An empty array gives the range 0..-1, so the loop does not run and the
                        // check below resets selectIndex to 0.
                        for (i in (0..(arr.length() - 1))) {
                            val obj = arr.get(i) as JSONObject
                            val item = FreeItem()
                            item.typeindex = 0
                            if (obj.has("id")) {
                                // Numbers are read through toString().toInt(), so both 5 and "5"
                                // give 5.
                                item.id = obj.get("id").toString().toInt()
                            }
                            if (obj.has("apiurl")) {
                                item.apiurl = obj.get("apiurl").toString()
                            }
                            if (obj.has("enable")) {
                                item.enable = obj.get("enable").toString().toInt()
                            }
                            if (obj.has("enable_desc")) {
                                item.enable_desc = obj.get("enable_desc").toString()
                            }
                            if (obj.has("level")) {
                                item.level = obj.get("level").toString().toInt()
                            }
                            // Every entry is expected to carry a "ps" object, which holds the
                            // title, price and sale fields.
                            val ps = obj.get("ps") as JSONObject
                            if (ps.has("title")) {
                                item.name = ps.get("title").toString()
                            }
                            if (ps.has("isprom")) {
                                item.isprom = ps.get("isprom").toString().toInt()
                            }
                            if (ps.has("issale")) {
                                item.insale = ps.get("issale").toString().toInt()
                            }
                            if (ps.has("sale_left")) {
                                // Both sale values are scaled by 100. For example, sale_left 3 is
                                // stored as 300.
                                item.insale_left = ps.get("sale_left").toString().toInt() * 100
                            }
                            if (ps.has("sale_time")) {
                                item.sale_time = ps.get("sale_time").toString().toInt() * 100
                            }
                            if (ps.has("price")) {
                                item.sale_price = ps.get("price").toString().toInt()
                            }

                            if (ps.has("o_price")) {
                                item.old_price = ps.get("o_price").toString().toInt()
                            }

                            if (ps.has("mid_desc")) {
                                item.mid_desc = ps.get("mid_desc").toString()
                            }

                            if (ps.has("right_desc")) {
                                item.right_desc = ps.get("right_desc").toString()
                            }

                            // The last entry with issale == 1 becomes the default selection. If
                            // none has it, selectIndex keeps its previous value, which starts at
                            // 0, unless that is past the end of this list.
                            if (item.insale == 1) {
                                _this.selectIndex = i
                            }

                            loadedItems!!.add(item)
                        }
                        // For example, if selectIndex is 4 from an earlier list and the new list
                        // has 3 entries with none on sale, 4 >= 3 resets it to 0.
                        if (_this.selectIndex >= arr.length()) {
                            _this.selectIndex = 0
                        }

                        // The new adapter wraps _this.itemList, not loadedItems. It therefore
                        // shows the new entries once onPostExecute copies them into that same
                        // list.
                        _this.vipAdapter = FreeAdapter(_this, R.layout.grid_item, _this.itemList)
                        _this.vipAdapter.defaultIndex = _this.selectIndex
                    }
                }

            }

            return data
        }

        override
        /**
         * When getVipList returned before reading anything, loadedItems is null and the old
         * itemList is kept. The adapter is still attached and the overlay hidden.
         */
        fun onPostExecute(result: String) {
            Log.e("TAG", "VipTask onPostExecute " + _this.selectIndex)
            // itemList changes only here, on the UI thread. The adapter is attached before
            // selectItem, so the button text matches the default item once loading ends.
            loadedItems?.let {
                _this.itemList.clear()
                _this.itemList.addAll(it)
            }
            _this.vipGridView.setAdapter(_this.vipAdapter)
            _this.vipAdapter.notifyDataSetChanged()
            if (_this.itemList.size > 0) {
                _this.selectItem(_this.selectIndex)
            }
            _this.hideLoading()
        }
    }

    /**
     * Follows the same pattern as ListTask: execute must receive the FreeActivity. It sends the
     * apiurl of the item at selectIndex and reports the server's reply.
     */
    class ExchangeTask : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj: JSONObject
        lateinit var context: Context
        lateinit var _this: FreeActivity


        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as FreeActivity
            return doExchange(context)
        }

        fun doExchange(context: Context): String {
            // This runs on the background thread. doAction starts the task only after it has found
            // an item at selectIndex.
            val item = _this.itemList[_this.selectIndex]
            val data = CommUrlApi.getAction(context, item.apiurl)

            if (data.length > 0) {
            }

            return data
        }

        override
        /**
         * An empty result shows nothing. If a non-empty "code" is present, the "msg" alert is
         * shown when there is one, InfoTask runs when code is 0, and the method returns. Any other
         * reply, or JSON that fails to parse, shows the network error alert. For example,
         * {"code":0,"msg":"ok"} shows "ok" and starts InfoTask after 确定, {"code":1} shows nothing,
         * and {"msg":"x"} shows the network error.
         */
        fun onPostExecute(result: String) {
            Log.e("TAG", "VipTask onPostExecute " + _this.selectIndex)

            // The overlay is hidden first, so it is gone before any alert below appears, including
            // the error alert.
            _this.hideLoading()

            if (result.length > 0) {
                try {
                    val jsonObj = JSONObject(result)
                    if (jsonObj.has("code") && jsonObj.get("code").toString() != "") {
                        if (jsonObj.has("msg") && jsonObj.get("msg").toString() != "") {
                            CommUrlApi.build_alert(_this, "提示", jsonObj.get("msg").toString(), "确定",
                                    {
                                        // The code is checked only when 确定 is tapped, reading the
                                        // jsonObj captured by this callback.
                                        if (jsonObj.get("code").toString().toInt() == 0) {
                                            // 兑换成功, 去后台查询个人信息
                                            val task = CommUrlApi.InfoTask()
                                            task.execute(_this)
                                        }
                                    }
                            )
                        }
                        else {
                            if (jsonObj.get("code").toString().toInt() == 0) {
                                // 兑换成功, 去后台查询个人信息
                                val task = CommUrlApi.InfoTask()
                                task.execute(_this)
                            }
                        }

                        // Returning here skips the network error alert, which is reached only when
                        // the reply has no usable code.
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                CommUrlApi.build_alert(_this, "提示", "网络链接错误，请稍后再试", "确定", {})
            }
        }
    }
}
