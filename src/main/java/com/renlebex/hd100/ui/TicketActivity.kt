/*
 * Builds an order-list screen entirely in code: a dark header with a back button and title, a
 * full-width ListView below it, and a hidden overlay with a spinner for loading. onCreate builds
 * the header, the list and the overlay in that order, shows the overlay, and starts a background
 * task. The task reads an API address from shared preferences, fetches it, and turns the JSON
 * "data" array into TicketItem rows. Back on the UI thread, the task passes the rows to the shared
 * adapter and calls updateUI, which binds the adapter, hides the overlay and stretches the list
 * down to a zero-height marker view. Returning from an activity with request code 10087 runs the
 * same load again.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.renlebex.hd100.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TicketActivity : BaseActivity() {
    /**
     * These lateinit views are assigned only by the three layout methods, so head_layout,
     * list_layout and loading_layout must run before showLoading, hideLoading, updateUI or
     * updateList touch them; onCreate keeps that order.
     */
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var bottom_line: TextView
    private lateinit var nodeList: ListView
    /**
     * Not private because the nested TicketListTask reaches it through its _this reference; it is
     * created in head_layout with an empty list, so it exists before any load completes.
     */
    lateinit var ticketAdapter: TicketAdapter

    fun head_layout() {
        // w and h are the screen size in dp (pixels divided by density), e.g. 1080 px at density 3
        // gives w = 360; every size below is a fraction of these, converted back to pixels by
        // applyDimension with COMPLEX_UNIT_DIP.
        val w = resources.displayMetrics.widthPixels / resources
            .displayMetrics.density
        val h = resources.displayMetrics.heightPixels / resources
            .displayMetrics.density
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        var params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params1.gravity = Gravity.LEFT
        // A width of w dp converts back to the full screen width in pixels; the height is 7% of
        // the screen height, e.g. 0.07 × 780 dp = 54.6 dp, about 163 px at density 3.
        params1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            w, resources
                .displayMetrics
        ).toInt()
        params1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (h * 0.07).toFloat(), resources
                .displayMetrics
        ).toInt()
        // addContentView places each view over the layout_line content, and views added later draw
        // above earlier ones, which is why the loading overlay is added last.
        addContentView(head_bg, params1)
        val back_bt = ImageView(this)
        back_bt.setImageResource(R.drawable.back)
        back_bt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params1.gravity = Gravity.LEFT
        // The back button is a square whose side equals the header height, so it fills the left
        // end of the bar.
        params1.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (h * 0.07).toFloat(), resources.displayMetrics
            ).toInt()
        params1.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (h * 0.07).toFloat(), resources.displayMetrics
            ).toInt()
        head_bg.addView(back_bt, params1)
        val titleText = TextView(this)
        titleText.setText("我的订单")
        titleText.setTextColor(Color.parseColor("#FCF1DE"))
        titleText.setGravity(Gravity.CENTER)
        // setTextSize takes sp here, so the title scales with screen width: at w = 360 the size is
        // 16.2 sp.
        titleText.setTextSize((w * 0.045).toFloat())
        val titleParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        titleParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.0f,
            resources
                .displayMetrics
        ).toInt()
        // A left margin of 35% plus a width of 30% leaves 35% on the right, which centers the
        // title box horizontally; its text is centered within that box by the gravity set above.
        titleParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.35 * w).toFloat(), resources
                .displayMetrics
        ).toInt()
        titleParams.gravity = Gravity.LEFT
        titleParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.3 * w).toFloat(), resources
                .displayMetrics
        ).toInt()
        titleParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (h * 0.08).toFloat(), resources
                .displayMetrics
        ).toInt()
        head_bg.addView(titleText, titleParams)
        // The adapter starts with an empty list so that updateUI has something to bind even when
        // the task produces no rows.
        ticketAdapter = TicketAdapter(this)
        val tickets: ArrayList<TicketItem> = ArrayList(0)
        ticketAdapter.setList(tickets)
    }

    fun list_layout() {
        val w = resources.displayMetrics.widthPixels / resources
            .displayMetrics.density
        val h = resources.displayMetrics.heightPixels / resources
            .displayMetrics.density
        // bottom_line is a full-width, zero-height view pinned to the bottom of the content area;
        // updateList compares the list's bottom edge against it.
        bottom_line = TextView(this)
        var params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params1.gravity = Gravity.BOTTOM
        params1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            w, resources
                .displayMetrics
        ).toInt()
        params1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f, resources
                .displayMetrics
        ).toInt()
        addContentView(bottom_line, params1)
        nodeList = ListView(this)
        nodeList.setDividerHeight(0)
        nodeList.setBackgroundColor(Color.parseColor("#1D222E"))

        //有些高度是包括导航栏和状态栏，所以后面要减掉
        val resourceId = resources.getIdentifier(
            "navigation_bar_height",
            "dimen", "android"
        )
        val statusBarHeightRes = resources.getIdentifier(
            "status_bar_height",
            "dimen", "android"
        )
        val NavigationBarHeight =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density
        // Status bar height in dp: the resource's pixel size divided by density, so it can be
        // subtracted from other dp values.
        val StatusBarHeight =
            resources.getDimensionPixelSize(statusBarHeightRes) / resources.displayMetrics.density

        params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The top margin equals the header height (7% of h), so the list starts right under the
        // header; its height is the remaining 93% minus the status bar, e.g. 0.93 × 780 − 24 =
        // 701.4 dp.
        params1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (h * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        params1.gravity = Gravity.TOP
        params1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            w, resources
                .displayMetrics
        ).toInt()
        params1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.93 * h - StatusBarHeight).toFloat(), resources
                .displayMetrics
        ).toInt()
        addContentView(nodeList, params1)
    }

    /**
     * The layout methods must run before showLoading, because it needs loading_node_bg, and before
     * the task finishes, because updateUI needs nodeList and bottom_line.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()
        try {
            showLoading()
            // The activity itself is the task parameter; doInBackground casts it back to
            // TicketActivity to reach the adapter and updateUI.
            TicketListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * Called from onPostExecute on the UI thread after each load; it re-binds the same adapter
     * each time, hides the overlay, then resizes the list.
     */
    fun updateUI() {
        nodeList.setAdapter(ticketAdapter)
        Log.e("TAG", "setAdapter..." + nodeList.adapter.count.toString())
        ticketAdapter.notifyDataSetChanged()
        hideLoading()
        // updateList reads the bottom edges from the most recent layout pass, which comes before
        // this adapter change is laid out.
        updateList()
    }

    /**
     * A nested, not inner, class, so it holds no implicit activity reference; it receives the
     * activity as its single Context parameter instead, and passing any other Context type fails
     * the cast in doInBackground.
     */
    class TicketListTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: TicketActivity
        lateinit var jsonObj: JSONObject
        // The rows read in the background; onPostExecute hands them to the adapter on the UI thread.
        var rows: ArrayList<TicketItem>? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // _this must be set before getTicketList, which reads the preference through it rather
            // than through its ctx argument.
            _this = context as TicketActivity

            return getTicketList(context)
        }

        /**
         * Returns "" when the key is absent, which getTicketList treats as "no address
         * configured".
         */
        fun getLocalKV(ctx: Context, key: String): String {
            val shared = ctx.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            return shared.getString(key, "")!!
        }

        fun getTicketList(ctx: Context): String {
            val apiURL = getLocalKV(_this, "api_tickets")
            // With no stored address the task returns before any network call; rows stays null, so
            // onPostExecute keeps the adapter's current list but still calls updateUI, which hides
            // the overlay.
            if (apiURL == "") {
                return ""
            }
            // Parsing happens only when the response is non-empty; an empty response leaves rows
            // null, with the same effect as a missing address.
            var resp = CommUrlApi.getAction(ctx, apiURL)

            if (resp.length > 0) {
                try {
                    jsonObj = JSONObject(resp)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A parse failure returns before rows is reset, so the previously shown orders
                    // stay on screen.
                    return ""
                }
                //清单重置
                rows = ArrayList()
                Log.e("TAG", "getNodeList...")
                // When the key "data" is missing, rows is an empty list, and onPostExecute
                // replaces the adapter's list with it, clearing the display.
                if (jsonObj.has("data")) {
                    // A "data" value that prints as an empty string, or is no array (such as null),
                    // leaves the list cleared and empty.
                    if (jsonObj.get("data").toString() != "") {
                        // optJSONArray yields null for a value that is not an array, and the elvis
                        // turns that into an empty array, so the loop below runs zero times.
                        val tickets = jsonObj.optJSONArray("data") ?: JSONArray()
                        Log.e("TAG", "getNodeList...res" + tickets.length())
                        // For an empty array the range is 0..-1, which is empty, so no rows are
                        // added.
                        for (i in 0..tickets.length() - 1) {
                            val jsonChildNode = tickets[i] as JSONObject
                            val ticketItem = TicketItem()
                            // Each field is copied only when its key is present; toString renders
                            // numbers as text (12.5 becomes "12.5") and JSON null as "null", and
                            // missing keys keep TicketItem's own defaults.
                            if (jsonChildNode.has("id")) {
                                ticketItem.id = jsonChildNode["id"].toString()
                            }
                            if (jsonChildNode.has("ordno")) {
                                ticketItem.ordno = jsonChildNode["ordno"].toString()
                            }
                            if (jsonChildNode.has("time")) {
                                ticketItem.time = jsonChildNode["time"].toString()
                            }
                            if (jsonChildNode.has("status")) {
                                ticketItem.status = jsonChildNode["status"].toString()
                            }
                            if (jsonChildNode.has("statustxt")) {
                                ticketItem.statustxt = jsonChildNode["statustxt"].toString()
                            }
                            if (jsonChildNode.has("rela_money")) {
                                ticketItem.rela_money = jsonChildNode["rela_money"].toString()
                            }
                            if (jsonChildNode.has("despt")) {
                                ticketItem.despt = jsonChildNode["despt"].toString()
                            }
                            Log.e("TAG", "node..." + i.toString())
                            rows!!.add(ticketItem)
                        }
                    }
                }
            }
            // The raw response is returned, but onPostExecute ignores it and reads rows instead.
            return resp
        }

        /**
         * Writes to the same preferences file that getLocalKV reads; commit writes synchronously
         * and its boolean result is discarded.
         */
        fun setLocalKV(ctx: Context, key: String, value: String) {
            val shared = ctx.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            val editor = shared.edit()
            editor.putString(key, value)
            editor.commit()
        }

        override fun onPostExecute(result: String) {
            // Runs on the UI thread. A null rows means this run produced no fresh list, so the
            // adapter keeps what it had.
            rows?.let { _this.ticketAdapter.setList(it) }
            _this.updateUI()
        }
    }

    fun showLines(line_str: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result carrying this request code reloads the list with a new task, whatever the
        // resultCode or data; the overlay is shown first and hidden again by updateUI.
        if (requestCode == 10087) {
            showLoading()
            TicketListTask().execute(this)
        }
    }

    fun loading_layout() {
        val w = resources.displayMetrics.widthPixels / resources
            .displayMetrics.density
        val h = resources.displayMetrics.heightPixels / resources
            .displayMetrics.density
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundResource(R.drawable.bg)
        // The overlay starts hidden; being clickable, it absorbs taps while visible, so the header
        // and list underneath cannot be used during a load.
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)

        var params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        params1.gravity = Gravity.CENTER
        addContentView(loading_node_bg, params1)
        val loading_box = FrameLayout(this)
        loading_box.setBackgroundColor(Color.argb(0x80, 0x00, 0x00, 0x00))
        params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        params1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The box is 50% of the width wide and 40% of the width tall, centered on screen, e.g. 180
        // × 144 dp at w = 360.
        params1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5 * w).toFloat(), resources.displayMetrics
        ).toInt()
        params1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.4 * w).toFloat(), resources.displayMetrics
        ).toInt()
        params1.gravity = Gravity.CENTER

        // 圆角
        val drawable = GradientDrawable()
        // The corner radius is 2% of the screen width, truncated to whole pixels by toInt before
        // being stored as a float.
        drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (w * 0.02).toFloat(), resources
                .displayMetrics
        ).toInt().toFloat()
        drawable.setColor(Color.parseColor("#2D3344"))
        loading_box.background = drawable
        loading_node_bg.addView(loading_box, params1)
        val loading_icon = ProgressBar(this)
        loading_icon.setIndeterminate(true)
        loading_icon.setIndeterminateDrawable(resources.getDrawable(R.drawable.loading_profile))
        params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // With center gravity a top margin shifts the child from the center, so this negative
        // margin lifts the spinner (0.15 × w square, 54 dp at w = 360) by 19.8 dp, while the label
        // below is pushed down by 0.095 × w = 34.2 dp, stacking them vertically.
        params1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (-0.055 * w).toFloat(), resources
                .displayMetrics
        ).toInt()
        params1.gravity = Gravity.CENTER
        val icon_size = 0.15
        params1.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (w * icon_size).toFloat(),
                resources
                    .displayMetrics
            ).toInt()
        params1.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (w * icon_size).toFloat(),
                resources
                    .displayMetrics
            ).toInt()
        loading_box.addView(loading_icon, params1)
        val tv_descrip = TextView(this)
        tv_descrip.setText("数据载入中...")
        tv_descrip.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        // The label size follows screen height, not width: at h = 780 it is 11.7 sp.
        tv_descrip.setTextSize((h * 0.015).toFloat())
        tv_descrip.setGravity(Gravity.CENTER)
        params1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.095 * w).toFloat(), resources.displayMetrics
        ).toInt()
        params1.gravity = Gravity.CENTER
        params1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.25 * w).toFloat(), resources.displayMetrics
        ).toInt()
        params1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (w * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_box.addView(tv_descrip, params1)
    }

    //按下返回键不做处理
    override fun onBackPressed() {
    }

    /**
     * Loading is shown and hidden only by toggling the overlay's visibility; the overlay itself is
     * built once in loading_layout.
     */
    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * If the list's bottom edge ends above bottom_line's, the list is lengthened by that gap in
     * dp, keeping the same top margin and width. Example: bottom_line.bottom 2200 px and
     * nodeList.bottom 2140 px at density 3 give gap = 20 dp, so the height becomes 0.93 × h −
     * status bar + 20. A zero or negative gap leaves the layout unchanged.
     */
    fun updateList() {
        val w = resources.displayMetrics.widthPixels / resources
            .displayMetrics.density
        val h = resources.displayMetrics.heightPixels / resources
            .displayMetrics.density
        val bottomLocation = IntArray(2)
        // The screen positions are only logged; the resize below uses the views' bottom values
        // instead.
        bottom_line.getLocationOnScreen(bottomLocation)
        val listLocation = IntArray(2)
        nodeList.getLocationOnScreen(listLocation)
        Log.e(
            "TAG", "list_layout: " + bottomLocation[1].toString() + " , "
                    + listLocation[1].toString()
        )
        Log.e(
            "TAG", "list_layout: " + bottom_line.bottom.toString() + " , "
                    + nodeList.bottom.toString()
        )
        val resourceId = resources.getIdentifier(
            "navigation_bar_height",
            "dimen", "android"
        )
        val statusBarHeightRes = resources.getIdentifier(
            "status_bar_height",
            "dimen", "android"
        )
        val NavigationBarHeight =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density
        val StatusBarHeight =
            resources.getDimensionPixelSize(statusBarHeightRes) / resources.displayMetrics.density
        val gap = (bottom_line.bottom - nodeList.bottom) / resources
            .displayMetrics.density
        if (gap > 0) {
            val params1 = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params1.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (h * 0.07).toFloat(), resources.displayMetrics
            ).toInt()
            params1.gravity = Gravity.TOP
            params1.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                w, resources
                    .displayMetrics
            ).toInt()
            params1.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.93 * h - StatusBarHeight + gap).toFloat(), resources
                    .displayMetrics
            ).toInt()
            nodeList.setLayoutParams(params1)
        }
    }

    /**
     * Same file name and key space as the task's copy, so a value written by either one is read by
     * both.
     */
    fun getLocalKV(ctx: Context, key: String): String {
        val shared = ctx.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        return shared.getString(key, "")!!
    }

    fun setLocalKV(ctx: Context, key: String, value: String) {
        val shared = ctx.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        val editor = shared.edit()
        editor.putString(key, value)
        editor.commit()
    }
}
