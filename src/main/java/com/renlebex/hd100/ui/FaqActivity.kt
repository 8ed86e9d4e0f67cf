/*
 * Shows a list of frequently asked questions built entirely in code, where tapping a question
 * inserts or removes its answer row directly below it. onCreate must build the header (which also
 * creates the adapter with an empty list), then the list and the zero-height bottom marker, then
 * the loading overlay, before showing the overlay and starting FaqListTask, because later steps
 * read those lateinit fields. The task reads the stored "api_faq" value, fetches through
 * CommUrlApi off the UI thread, and turns the response's "data" array into FaqItem rows. On the UI
 * thread it hands them to the adapter and calls updateUI. updateUI installs the adapter, hides the
 * overlay and lets updateList stretch the list down to the bottom marker when a gap remains.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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

class FaqActivity : BaseActivity() {
    private lateinit var head_bg: FrameLayout
    /**
     * Full-screen overlay made in loading_layout; showLoading and hideLoading only toggle its
     * visibility, so both need loading_layout to have run first.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Zero-height view pinned to the bottom of the content area; updateList uses its bottom edge
     * as the line the list should reach.
     */
    private lateinit var bottom_line: TextView
    private lateinit var nodeList: ListView

    /**
     * Created with an empty list in head_layout and filled by FaqListTask.onPostExecute; it is
     * attached to nodeList only in updateUI, so the list shows no rows until the first load
     * finishes.
     */
    lateinit var listAdapter: FaqAdapter

    /**
     * 禁用返回键
     */
    override fun onBackPressed() {
    }

    //从本地读取数据
    fun getLocalKV(context: Context, key: String): String {
        // Reads the private preferences file named after the package; a key that was never stored
        // yields the "" default, which callers treat as not set.
        val preferences: SharedPreferences =
            context.getSharedPreferences("com.renlebex.hd100", MODE_PRIVATE)
        val value: String = preferences.getString(key, "")!!
        return value
    }

    //存数据至本地
    fun setLocalKV(context: Context, key: String, value: String) {
        val preferences: SharedPreferences =
            context.getSharedPreferences("com.renlebex.hd100", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(key, value)
        // commit writes synchronously, so the value is stored before this returns; its success
        // flag is ignored.
        editor.commit()
    }

    fun head_layout() {
        // Screen size in dp is pixels divided by density, e.g. 1080 px at density 3.0 gives 360
        // dp; every size below is a fraction of these values and is turned back into pixels by
        // applyDimension.
        val screenWidthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        //状态栏
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))

        //头部背景
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        var lp_headBg =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_headBg.gravity = Gravity.LEFT;
        // applyDimension with DIP multiplies by density, so 360 dp at 3.0 becomes 1080 px again,
        // the full screen width.
        lp_headBg.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidthDp.toFloat(),
            resources.displayMetrics
        ).toInt()
        // Header height is 7% of screen height, e.g. 54.6 dp on a 780 dp tall screen; list_layout
        // uses the same 0.07 as the list's top margin so the list starts right under the header.
        lp_headBg.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * screenHeightDp).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, lp_headBg)

        //返回按钮
        var iv_back = ImageView(this)
        iv_back.setImageResource(R.drawable.back)
        // The back image is the only way out of this screen, since onBackPressed does nothing.
        iv_back.setOnClickListener {
            finish()
        }
        var lp_back = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp_back.gravity = Gravity.LEFT;
        // The back image is a square whose side equals the header height.
        lp_back.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * screenHeightDp).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp_back.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * screenHeightDp).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(iv_back, lp_back)

        //头部显示文字
        var tv_head = TextView(this)
        tv_head.setText("常见问题")
        tv_head.setTextColor(Color.parseColor("#FCF1DE"))
        tv_head.setGravity(Gravity.CENTER)
        // textSize is in sp, so a 360 dp wide screen gives 0.045 * 360 = 16.2 sp.
        tv_head.textSize = (0.045 * screenWidthDp).toFloat()
        val lp_head = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp_head.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f, resources.displayMetrics
        ).toInt()
        // A 35% left margin plus a 30% width leaves 35% on the right, so the title box sits in the
        // horizontal centre.
        lp_head.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.35).toFloat(), resources.displayMetrics
        ).toInt()
        lp_head.gravity = Gravity.LEFT;
        lp_head.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp_head.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.08).toFloat(), resources.displayMetrics
        ).toInt()
        head_bg.addView(tv_head, lp_head)

        // The adapter is created here and starts empty so FaqListTask.onPostExecute has an adapter
        // to use even when the load yields no rows.
        listAdapter = FaqAdapter(this);      // 创建适配器
        var newData = ArrayList<FaqItem>(0)

        listAdapter.setList(newData)            // 往适配器填充数据
    }

    fun showLines(line_str: String) {
    }

    fun list_layout() {
        val screenWidthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()

        // bottom_line is added to the same content area as the list, so their bottom coordinates
        // can be compared in updateList.
        bottom_line = TextView(this);
        val lp_bottom = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp_bottom.gravity = Gravity.BOTTOM;
        lp_bottom.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidthDp.toFloat(),
            resources.displayMetrics
        ).toInt()
        // Zero height keeps the marker invisible; only its position at the bottom edge matters.
        lp_bottom.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        addContentView(bottom_line, lp_bottom);

        nodeList = ListView(this)
        nodeList.setBackgroundColor(Color.parseColor("#1D222E"))
        // 点击问题时展开或收起答案
        nodeList.setOnItemClickListener { adapterView, view, position, id ->
            var faqItem = nodeList.getItemAtPosition(position) as FaqItem
            // Only rows with region 1, the question rows FaqListTask builds, react to taps; state
            // 0 means collapsed and 1 expanded.
            if (faqItem.region == 1) {
                if (faqItem.state == 0) {
                    val arrayAdapter = nodeList.adapter as FaqAdapter
                    faqItem.state = 1
                    // The answer row is a fresh FaqItem carrying the same q and a, inserted at
                    // position + 1; e.g. tapping row 1 of rows 0..2 inserts the answer at 2 and
                    // pushes the old row 2 to 3.
                    var newFaqItem = FaqItem()
                    newFaqItem.q = faqItem.q
                    newFaqItem.a = faqItem.a
                    arrayAdapter.addData(position + 1, newFaqItem)
                    // The adapter's list is changed directly, so the ListView redraws only after
                    // this notification.
                    arrayAdapter.notifyDataSetChanged()
                } else {
                    val arrayAdapter = nodeList.adapter as FaqAdapter
                    faqItem.state = 0
                    // Collapsing relies on the row right after an expanded question being its
                    // answer and removes index position + 1; tapping row 1 again removes index 2
                    // and the old row 3 moves back to 2.
                    arrayAdapter.delData(position + 1)
                    arrayAdapter.notifyDataSetChanged()
                }
            }
        }

        var resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navigationBarHeightDp =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density

        // Status bar height in dp is its pixel size divided by density, e.g. 72 px at 3.0 is 24
        // dp.
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeightDp =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density

        val lp_nodeList = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp_nodeList.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0.07 * screenHeightDp).toFloat(),
            resources.displayMetrics
        ).toInt()

        lp_nodeList.gravity = Gravity.TOP;
        lp_nodeList.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidthDp.toFloat(),
            resources.displayMetrics
        ).toInt()
        // List height is the screen height below the header minus the status bar, e.g. 0.93 * 780
        // - 24 = 701.4 dp; updateList later adds any gap still left above bottom_line.
        lp_nodeList.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.93 - statusBarHeightDp).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(nodeList, lp_nodeList)
    }

    fun loading_layout() {
        val screenWidthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()

        //遮罩background
        loading_node_bg = FrameLayout(this)
        // Alpha 160 of 255 dims everything beneath; being clickable lets the overlay consume
        // touches so the list behind cannot be tapped while loading.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // Starts hidden; it is added after the header and list, so when shown it is drawn above
        // both.
        loading_node_bg.visibility = View.GONE
        loading_node_bg.setClickable(true);
        val lp_NodeBg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp_NodeBg.gravity = Gravity.CENTER;
        addContentView(loading_node_bg, lp_NodeBg)

        //弹出背景
        val modalBg = FrameLayout(this);
        modalBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
        val lp_modalBg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp_modalBg.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f, resources.displayMetrics
        ).toInt()
        // The box is 50% by 40% of screen width, e.g. 180 by 144 dp on a 360 dp screen, centred in
        // the overlay.
        lp_modalBg.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.5).toFloat(), resources.displayMetrics
        ).toInt()
        lp_modalBg.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.4).toFloat(), resources.displayMetrics
        ).toInt()
        lp_modalBg.gravity = Gravity.CENTER;

        var shapeDrawable = GradientDrawable();
        // Corner radius is 2% of width, cut to whole pixels by toInt before the final toFloat.
        shapeDrawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt().toFloat();
        shapeDrawable.setColor(Color.parseColor("#2D3344"));
        modalBg.setBackground(shapeDrawable); // 设置圆角背景
        loading_node_bg.addView(modalBg, lp_modalBg)

        val modal_loading = ProgressBar(this);
        modal_loading.isIndeterminate = true;
        modal_loading.indeterminateDrawable =
            resources.getDrawable(R.drawable.loading_profile);
        val lp_loading = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // With centre gravity a top margin moves the child down from centre, so this negative
        // margin lifts the spinner by 5.5% of width, e.g. 19.8 dp on a 360 dp screen, leaving room
        // for the text below.
        lp_loading.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (-0.055 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt()
        lp_loading.gravity = Gravity.CENTER;
        lp_loading.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt()
        lp_loading.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt()
        modalBg.addView(modal_loading, lp_loading)

        val load_text = TextView(this);
        load_text.setText("数据载入中...");
        load_text.setTextColor(Color.rgb(255, 255, 255));
        // Text size follows screen height, e.g. 0.015 * 780 = 11.7 sp.
        load_text.textSize = (0.015 * screenHeightDp).toFloat();
        load_text.setGravity(Gravity.CENTER);
        val lp_load_text = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The text is pushed 9.5% of width below centre, e.g. 34.2 dp, so it sits under the raised
        // spinner.
        lp_load_text.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.095 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt()
        lp_load_text.gravity = Gravity.CENTER;
        lp_load_text.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.25 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt()
        lp_load_text.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * screenWidthDp).toFloat(), resources.displayMetrics
        ).toInt()
        modalBg.addView(load_text, lp_load_text)
    }

    fun showLoading() {
        loading_node_bg.visibility = View.VISIBLE;
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE;
    }


    /**
     * Runs on the UI thread from onPostExecute; setting the adapter again on each reload makes the
     * ListView rebuild its rows from the adapter's current list.
     */
    fun updateUI() {
        //更新列表数据
        nodeList.adapter = listAdapter
        Log.e("TAG", "setAdapter..." + nodeList.adapter.count.toString())
        listAdapter.notifyDataSetChanged();
        //隐藏loading
        hideLoading()

        //测试是否有空白
        updateList()
    }

    fun updateList() {
        val screenWidthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()

        val screenLocation = IntArray(2)
        bottom_line.getLocationOnScreen(screenLocation)
        val nodeLocation = IntArray(2)
        nodeList.getLocationOnScreen(nodeLocation)
        Log.e("TAG", "list_layout: " + screenLocation[1] + " , " + nodeLocation[1])
        Log.e(
            "TAG",
            "list_layout: " + bottom_line.bottom + " , " + nodeList.bottom
        )

        var resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navigationBarHeightDp =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density

        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeightDp =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density

        // bottom is the view's lower edge in its parent's pixels and is 0 before the first layout
        // pass, so the gap reflects the last layout; e.g. marker bottom 2340 and list bottom 2280
        // at density 3.0 give 60 px, which is 20 dp.
        val diff = bottom_line.bottom - nodeList.bottom
        val diff_dp = diff / resources.displayMetrics.density
        // Only a positive gap changes anything; a list that already reaches or passes the marker
        // keeps its height.
        if (diff_dp > 0) {
            //列表底部留有空白时加高列表
            val lp_nodeList = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp_nodeList.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (0.07 * screenHeightDp).toFloat(),
                resources.displayMetrics
            ).toInt()
            lp_nodeList.gravity = Gravity.TOP;
            lp_nodeList.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screenWidthDp.toFloat(),
                resources.displayMetrics
            ).toInt()
            // The height is rebuilt from the list_layout base rather than the current height, e.g.
            // 701.4 + 20 = 721.4 dp.
            lp_nodeList.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenHeightDp * 0.93 - statusBarHeightDp + diff_dp).toFloat(),
                resources.displayMetrics
            ).toInt()
            // Replacing the layout params makes the content area lay the list out again with the
            // new height.
            nodeList.setLayoutParams(lp_nodeList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 返回后重新加载列表数据
        if (requestCode == 10087) {
            // Request code 10087 shows the overlay and starts a new task, since an AsyncTask
            // instance can run only once; other request codes do nothing here.
            showLoading()
            FaqListTask().execute(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView comes first; the header, list, marker and overlay are then added
        // alongside it by addContentView.
        setContentView(R.layout.layout_line)

        head_layout()   //头部

        list_layout()   //列表

        loading_layout()//模态框

        // The overlay shown here is hidden again only by updateUI, which runs from onPostExecute.
        try {
            showLoading()   //显示loading

            // execute is called on the UI thread, and the activity itself is passed as the task's
            // only parameter.
            FaqListTask().execute(this) //获取列表数据

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 获取用户信息
        CommUrlApi.getMyInfoInterval(this)
        //检查App更新
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * A nested, not inner, class, so it reaches the activity only through the Context passed to
     * execute and carries its own copies of the preference helpers.
     */
    class FaqListTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        /**
         * Set in doInBackground; onPostExecute reads it, which works because onPostExecute runs
         * only after doInBackground has returned.
         */
        lateinit var _this: FaqActivity
        lateinit var jsonObj: JSONObject
        // The rows read in the background; onPostExecute hands them to the adapter on the UI thread.
        var rows: ArrayList<FaqItem>? = null

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The parameter must be a FaqActivity; any other Context makes this cast throw.
            _this = context as FaqActivity

            return getList(context)
        }

        fun getList(context: Context): String {
            // The stored "api_faq" value is what gets passed to CommUrlApi.getAction; if it was
            // never stored the task returns "" at once and rows stays null.
            var v = getLocalKV(_this, "api_faq")
            if (v == "") {
                return ""
            } else {
                // Runs on the background thread, so a slow call here does not block the UI.
                val str = CommUrlApi.getAction(context, v)
                if (str.isNotEmpty()) {
                    jsonObj = try {
                        JSONObject(str)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return ""
                    }
                    // The rows are replaced only after the response parses as JSON. An empty or
                    // unparseable response returns "" first and leaves the previous rows in place.
                    rows = ArrayList()
                    Log.e("TAG", "getNodeList...")
                    if (jsonObj.has("data")) {
                        // A "data" key whose text form is empty is treated like a missing key;
                        // rows is then empty but not null, so onPostExecute clears the adapter's
                        // list.
                        if (jsonObj.get("data").toString() != "") {
                            // A "data" value that is not an array, such as null, lists no rows.
                            var allData: JSONArray = jsonObj.optJSONArray("data") ?: JSONArray()
                            Log.e("TAG", "getNodeList...res" + allData.length())

                            var faqItem: FaqItem
                            // The range 0..length-1 is empty when the array has no elements, so an
                            // empty array also clears the list.
                            for (i in 0..allData.length() - 1) {
                                // Each element must be a JSON object; any other value makes this
                                // cast throw.
                                var _object = allData[i] as JSONObject
                                faqItem = FaqItem()
                                // region 1 marks a question row, the only kind the item click
                                // listener expands or collapses.
                                faqItem.region = 1
                                if (_object.has("q")) {
                                    // toString turns a non-string value into its JSON text, e.g.
                                    // the number 5 becomes "5"; a missing key leaves the FaqItem's
                                    // own default.
                                    faqItem.q = _object["q"].toString()
                                }
                                if (_object.has("a")) {
                                    faqItem.a = _object["a"].toString()
                                }
                                rows!!.add(faqItem)
                            }
                        }
                    }
                }
                // The raw response is returned, but onPostExecute decides by rows, not by this
                // string.
                return str
            }
        }

        override fun onPostExecute(result: String) {
            // rows is null when no request was made or the response was empty or failed to parse,
            // and then the adapter keeps its list; updateUI runs either way, so the overlay is
            // hidden on every completed run.
            rows?.let { _this.listAdapter.setList(it) }
            //更新渲染
            _this.updateUI()
        }

        /**
         * 运行在UI线程中，在调用doInBackground()之前执行
         */
        override fun onPreExecute() {

        }

        /**
         * 本地数据
         * 储存数据
         */
        //存数据至本地
        fun setLocalKV(context: Context, key: String, value: String) {
            // Uses the same file name and mode as the activity's helper, so both read and write
            // the same stored values.
            val preferences: SharedPreferences =
                context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putString(key, value)
            editor.commit()
        }

        //从本地读取数据
        fun getLocalKV(context: Context, key: String): String {
            // Same file as the activity's getLocalKV, with "" returned for a key never stored.
            val preferences: SharedPreferences =
                context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            val value: String = preferences.getString(key, "")!!
            return value
        }
    }
}
