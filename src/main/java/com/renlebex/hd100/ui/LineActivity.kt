/*
 * Builds a screen, entirely in code, that lists VIP lines grouped under countries and lets the
 * user switch to one. onCreate stacks a header bar, a ListView with a zero-height bottom marker,
 * and a hidden loading overlay on top of the XML layout. It then runs NodeListTask, which reads
 * the list URL from shared preferences and fetches and parses the JSON into LineItem rows on a
 * worker thread. On the UI thread it hands those rows to lineAdapter, and updateUI binds the
 * adapter, hides the overlay and stretches the list down to the marker. Tapping a group row
 * expands or collapses its lines; tapping a line stores its ids and runs SwitchNodeTask, which on
 * success passes the node to CommUrlApi.switchNode and opens MainActivity. The login and VIP
 * screens are started with request code 10087, and returning from either reloads the list.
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
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.renlebex.hd100.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LineActivity : BaseActivity() {
    /**
     * The list of group and line rows; its adapter is only set in updateUI, so getAdapter() is
     * null until the first NodeListTask finishes.
     */
    private lateinit var nodeList: ListView
    /**
     * Created empty in head_layout and refilled by NodeListTask.onPostExecute; it is public so the
     * nested task classes can reach it through their activity reference.
     */
    lateinit var lineAdapter: LineAdapter
    private lateinit var head_bg: FrameLayout
    /**
     * Full-screen dimmed overlay toggled by showLoading and hideLoading.
     */
    private lateinit var loading_node_bg:FrameLayout
    /**
     * Zero-height view pinned to the bottom of the content area; updateList uses its bottom edge
     * as the target for the list's height.
     */
    private lateinit var bottom_line:TextView
    /**
     * Every size is a fraction of the screen in dp, converted back to pixels. On a 1080x2340 px
     * screen at density 3 the screen is 360x780 dp, so the header is 0.07 * 780 = 54.6 dp, which
     * is 163 px after toInt.
     */
    fun head_layout(){
        val activity = this@LineActivity
        // Screen size in dp is pixels divided by density, e.g. 1080 / 3 = 360.
        val screenWidthDp = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        val screenHeightDp = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density;
        // The background goes on the decor view so it shows through every view added later with
        // addContentView.
        activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg)
        head_bg = FrameLayout(activity)
        val head_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        head_bg_params.gravity = Gravity.LEFT
        val wid_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidthDp, activity.getResources().getDisplayMetrics()).toInt()
        head_bg_params.width = wid_px
        val hei_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        head_bg_params.height = hei_px
        // addContentView stacks views over layout_line, so later views draw on top of earlier
        // ones: header, then marker and list, then the overlay.
        activity.addContentView(head_bg, head_bg_params)
        val back = ImageView(activity)
        back.setImageResource(R.drawable.back)
        back.setOnClickListener { finish() }
        val back_icon_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        back_icon_params.gravity = Gravity.LEFT
        val leftMerginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.02).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        back_icon_params.leftMargin = leftMerginPx
        // The back icon is a square whose side equals the header height.
        val wid_px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        back_icon_params.width = wid_px1
        val hei_px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        back_icon_params.height = hei_px1
        head_bg.addView(back, back_icon_params)
        val txt = TextView(activity)
        txt.setText("VIP线路列表")
        txt.setTextColor(Color.parseColor("#FCF1DE"))
        txt.setGravity(Gravity.CENTER)
        // setTextSize takes sp here; 4.5% of a 360 dp width gives 16.2.
        txt.setTextSize((screenWidthDp*0.045).toFloat())
        val head_text_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val topMerginPx= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, activity.getResources().getDisplayMetrics()).toInt()
        head_text_params.topMargin = topMerginPx
        // The title starts at 35% of the width and spans 30%, which leaves 35% on each side and
        // centres it horizontally.
        val leftMerginPx2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35 * screenWidthDp).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        head_text_params.leftMargin = leftMerginPx2
        head_text_params.gravity = Gravity.LEFT
        val wid_px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.3).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        head_text_params.width = wid_px3
        val hei_px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.08).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        head_text_params.height = hei_px3
        head_bg.addView(txt, head_text_params)
        // The adapter exists from here on with an empty list, so head_layout must run before
        // NodeListTask reaches onPostExecute.
        lineAdapter = LineAdapter(activity)
        val lineList = ArrayList<LineItem>(0)
        lineAdapter.setList(lineList)
    }
    fun list_layout(){
        val activity = this@LineActivity
        val screenWidthDp = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density
        val screenHeightDp = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density
        bottom_line = TextView(activity)
        val bottom_line_param = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        bottom_line_param.gravity = Gravity.BOTTOM
        bottom_line_param.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidthDp, activity.getResources().getDisplayMetrics()).toInt()
        // Zero height, so the marker takes no space; only its position matters.
        bottom_line_param.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, activity.getResources().getDisplayMetrics()).toInt()
        activity.addContentView(bottom_line,bottom_line_param)

        nodeList = ListView(activity)
        nodeList.setDividerHeight(0)
        // Alpha 00 makes the list background fully transparent, so the window background shows
        // through.
        nodeList.setBackgroundColor(Color.parseColor("#001D222E"))

        val navigationBarResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val navigationBarHeight = resources.getDimensionPixelSize(navigationBarResId) // 获取导航栏高度像素
        val density = resources.displayMetrics.density
        val statusBarHeight = resources.getDimensionPixelSize(statusBarResId)// 获取状态栏高度
        // Only the status bar height in dp is used below, to keep the list from running past the
        // visible area.
        val statusBarHeightDp = statusBarHeight / density // 状态栏高度 dp

        val node_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The top margin equals the header height, so the list starts right under the header.
        node_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeightDp * 0.07).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        node_params.gravity = Gravity.TOP
        node_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screenWidthDp, activity.getResources().getDisplayMetrics()).toInt()
        // The list fills the other 93% minus the status bar. With 780 dp and a 24 dp status bar
        // this is 725.4 - 24 = 701.4 dp, or 2104 px at density 3.
        val hei_px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeightDp*0.93 - statusBarHeightDp).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        node_params.height = hei_px4
        activity.addContentView(nodeList, node_params)
        nodeList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val nodeItem = nodeList.getItemAtPosition(position) as LineItem
            // The login check comes before every other branch. The second dialog button opens
            // LoginActivity with request code 10087, and onActivityResult reloads the list when it
            // returns.
            if(!CommUrlApi.isLogin(activity)) {
                CommUrlApi.build_alert2(activity, "提示",nodeItem.getEnable_desc(), "取消" ,"立即登录", {
                    return@build_alert2
                }, {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivityForResult(intent, 10087)
                })
                return@OnItemClickListener
            }

            // Rows with no children are treated as lines. Group rows are built with enable 0, so a
            // group whose data array was empty also lands here and shows the VIP dialog.
            if(nodeItem.childs.isEmpty()){
                // Enable 0 shows the backend's enable_desc text and offers VipActivity, using the
                // same request code, so coming back reloads the list.
                if(nodeItem.getEnable() == 0) {
                    CommUrlApi.build_alert2(activity, "提示",nodeItem.getEnable_desc(), "取消", "开通VIP", {
                        return@build_alert2
                    }, {
                        val intent = Intent(activity, VipActivity::class.java)
                        activity.startActivityForResult(intent, 10087)
                    })
                    return@OnItemClickListener
                }

                // The choice is committed to shared preferences before the task starts, because
                // SwitchNodeTask reads "area_id" back from the same store instead of receiving it
                // as a parameter.
                activity.setLocalKV(activity, "area_id", nodeItem.getId().toString())
                activity.setLocalKV(activity, "area_name", nodeItem.getCname())
                activity.setLocalKV(activity, "country_id", nodeItem.getCid().toString())
                // SwitchNodeTask.onPostExecute hides the overlay again whatever the outcome.
                activity.showLoading()
                LineActivity.SwitchNodeTask().execute(activity)
            }else{
                // For group rows, state 0 means collapsed and 1 means expanded; the state flips
                // here before the rows change.
                if(nodeItem.getState() == 0){
                    val adapter = nodeList.getAdapter() as LineAdapter
                    nodeItem.setState(1)
                    for (i in 0..(nodeItem.childs.size-1)) {
                        // Children are inserted right after their group: with the group at
                        // position 3 and two children, they go to positions 4 and 5.
                        adapter.addData(position + i + 1, nodeItem.childs.get(i))
                    }
                    // Notifying once after all inserts redraws the list a single time.
                    adapter.notifyDataSetChanged()
                }else{
                    val adapter = nodeList.getAdapter() as LineAdapter
                    nodeItem.setState(0)
                    // Children carry their group's cid, copied in NodeListTask, and that cid is
                    // what delData receives when collapsing.
                    adapter.delData(nodeItem.getCid())
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Builds the overlay hidden, with a rounded dark square holding a spinning icon and a text
     * line.
     */
    fun loading_layout(){
        val activity = this@LineActivity
        val screenWidthDp = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        val screenHeightDp = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density;
        loading_node_bg = FrameLayout(activity)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // A clickable overlay consumes taps, so rows under it can't be clicked while a task runs.
        loading_node_bg.setClickable(true)
        val back_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        back_params.gravity = Gravity.CENTER
        activity.addContentView(loading_node_bg, back_params)

        val back_bg = FrameLayout(activity)
        // The GradientDrawable assigned below replaces this colour as the square's background.
        back_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        back_bg.setClickable(true)
        back_bg.setVisibility(View.VISIBLE)
        val back2_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        back2_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        val wid_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.24).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        back2_params.width = wid_px
        // Both sides come from the width, so the box stays square: 24% of 360 dp is 86.4 dp.
        val hei_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.24).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        back2_params.height = hei_px
        back2_params.gravity = Gravity.CENTER
        val bkg = GradientDrawable()
        // The corner radius is 2% of the width, rounded down to whole pixels by toInt before it
        // becomes a float again.
        bkg.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.02).toFloat(), activity.getResources().getDisplayMetrics()).toInt().toFloat()
        bkg.setColor(Color.parseColor("#678797"))
        back_bg.background = bkg
        loading_node_bg.addView(back_bg, back2_params)

        val loading_node = ImageView(activity)
        loading_node.setBackgroundResource(R.drawable.loading)
        val loading_node_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        loading_node_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        loading_node_params.gravity = Gravity.CENTER
        val wid_px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.1).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        loading_node_params.width = wid_px5
        val hei_px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.1).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        loading_node_params.height = hei_px5
        // The pivots at 0.5 of the view's own size make the icon spin around its centre.
        val rotate: RotateAnimation = RotateAnimation(
            0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        rotate.setDuration(500)
        // The spinner repeats its 500 ms turn for as long as the overlay shows.
        rotate.setRepeatCount(Animation.INFINITE)
        rotate.fillAfter = true
        loading_node.startAnimation(rotate)
        back_bg.addView(loading_node, loading_node_params)

        val loading_text = TextView(activity)
        loading_text.setText("数据载入中...")
        loading_text.setTextColor(Color.rgb(255, 255, 255))
        loading_text.setTextSize((screenHeightDp * 0.015).toFloat())
        loading_text.setGravity(Gravity.CENTER)
        val loading_text_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // With centre gravity, the top margin pushes the text down from the middle, by 34.2 dp on
        // a 360 dp wide screen, so it sits under the icon.
        val topMerginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.095).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        loading_text_params.topMargin = topMerginPx
        loading_text_params.gravity = Gravity.CENTER
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.25).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        loading_text_params.width = width
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidthDp * 0.1).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
        loading_text_params.height = height
        back_bg.addView(loading_text, loading_text_params)
    }
    fun showLines(line_str:String){
    }
    /**
     * Runs on the UI thread from NodeListTask.onPostExecute, even when the fetch failed, so the
     * overlay is always hidden afterwards.
     */
    fun updateUI(){
        nodeList.setAdapter(lineAdapter)
        val adapter = nodeList.getAdapter() as LineAdapter
        Log.e("TAG", "setAdapter..." + nodeList.getAdapter().getCount().toString())
        lineAdapter.notifyDataSetChanged()
        hideLoading()

        // Runs after the adapter is set so the list can be stretched to the marker.
        updateList()
    }
    fun showLoading(){
        loading_node_bg.setVisibility(View.VISIBLE)
    }
    /**
     * GONE also takes the overlay out of layout, so it stops catching taps.
     */
    fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * The activity and NodeListTask use the same file name, so they read and write the same store.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences(
            "com.renlebex.hd100",
            Context.MODE_PRIVATE
        ).edit()
        editor.putString(key, value)
        // commit writes synchronously, so the value is stored before the click handler starts
        // SwitchNodeTask.
        editor.commit()
    }
    fun getLocalKV(context: Context, key: String): String {
        val sp = context.getSharedPreferences(
            "com.renlebex.hd100",
            Context.MODE_PRIVATE
        )
        // A missing key comes back as the default, an empty string.
        val value = sp.getString(key, "")
        return value!!
    }
    /**
     * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the UI thread.
     */
    class NodeListTask : AsyncTask<Context, Void, String>() {
        lateinit var context:Context
        lateinit var _this: LineActivity
        lateinit var jsonObj:JSONObject
        // The rows read in the background; onPostExecute hands them to the adapter on the UI thread.
        var rows: ArrayList<LineItem>? = null
        override fun onPreExecute() {

        }
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The execute argument must be the LineActivity itself, because the task reaches the
            // adapter and updateUI through this cast.
            _this = context as LineActivity
            return getNodeList(context)
        }
        /**
         * It reads the same preferences file and mode as the activity's copy, so both see the same
         * values.
         */
        fun getLocalKV(context: Context, key: String): String {
            val sp = context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            )
            val value = sp.getString(key, "")
            return value!!
        }
        fun setLocalKV(context: Context, key: String, value: String) {
            val editor = context.getSharedPreferences(
                "com.renlebex.hd100",
                Context.MODE_PRIVATE
            ).edit()
            editor.putString(key, value)
            editor.commit()
        }
        fun getNodeList(context: Context): String {
            // With no stored list URL, the task returns without a request, rows stays null, and
            // onPostExecute keeps the current list.
            val api_lines = getLocalKV(_this, "api_lines")
            if(api_lines == ""){
                return ""
            }
            // The request runs on this worker thread; an empty reply skips parsing and leaves rows
            // null.
            val res = CommUrlApi.getAction(context, api_lines)
            if (res.isNotEmpty()) {
                try {
                    jsonObj = JSONObject(res)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                // The list is replaced only after the response parses. An empty or non-JSON
                // response leaves the previous rows in place.
                rows = ArrayList()
                Log.e("TAG", "getNodeList...")
                // A reply without "res" keeps the fresh empty rows list, so the screen is cleared.
                if (jsonObj.has("res")){
                    // When "res" is present but an empty string, the list is cleared and
                    // the screen shows no rows.
                    if (jsonObj.get("res").toString() == ""){
                        return res
                    }
                    val res_arr = jsonObj.get("res") as JSONArray
                    Log.e("TAG", "getNodeList...res" + res_arr.length())
                    // Each element is one group with cid, cname, open and a "data" array of lines.
                    for (i in 0..(res_arr.length() - 1)) {
                        val subObj:JSONObject = res_arr.get(i) as JSONObject
                        val node = LineItem()
                        if(subObj.has("cid")) {
                            // Values go through toString().toInt(), so both JSON numbers and
                            // numeric strings are accepted.
                            node.setCid(subObj.get("cid").toString().toInt())
                        }
                        if(subObj.has("cname")) {
                            node.setCname(subObj.get("cname").toString())
                        }
                        if(subObj.has("open")) {
                            node.setOpen(subObj.get("open").toString().toInt())
                        }
                        // Groups start collapsed with enable 0; expansion and VIP checks apply to
                        // their child lines.
                        node.setState(0)
                        node.setEnable(0)
                        node.childs = ArrayList<LineItem>(0)
                        val data_arr = subObj.get("data") as JSONArray
                        for (j in 0..(data_arr.length() - 1)) {
                            val data_obj = data_arr.get(j) as JSONObject
                            val data_node = LineItem()
                            if (data_obj.has("id")) {
                                data_node.setId(data_obj.get("id").toString().toInt())
                            }
                            // Each line copies its group's cid, open and cname, which lets a
                            // collapse find it by cid and lets the click handler store
                            // "country_id".
                            data_node.setCid(node.getCid())
                            data_node.setRegion(node.getCid())
                            data_node.setOpen(node.getOpen())
                            data_node.setCname(node.getCname())
                            if (data_obj.has("name")) {
                                data_node.setName(data_obj.get("name").toString())
                            }
                            if(data_obj.has("enable")) {
                                data_node.setEnable(data_obj.get("enable").toString().toInt())
                            }
                            if(data_obj.has("enable_desc")) {
                                data_node.setEnable_desc(data_obj.get("enable_desc").toString())
                            }
                            data_node.setState(0)
                            data_node.childs = ArrayList<LineItem>(0)
                            node.childs.add(data_node)
                        }
                        // The group's id is set to its cid, after its children are built.
                        node.setId(subObj.get("cid").toString().toInt())
                        Log.e("TAG", "node..." + i.toString())
                        // "open" decides how a group appears. 1 adds the group expanded plus its
                        // lines (3 lines give 4 rows), 2 adds only the lines with no group row (3
                        // rows), and any other value adds just the collapsed group (1 row).
                        if (node.getOpen() == 1) {
                            node.setOpen(1)
                            node.setState(1)
                            rows!!.add(node)
                            for (j in 0..(node.childs.size-1)) {
                                rows!!.add(node.childs.get(j))
                            }
                        }else if(node.getOpen() == 2){
                            for (j in 0..(node.childs.size-1)) {
                                rows!!.add(node.childs.get(j))
                            }
                        }else{
                            rows!!.add(node)
                        }
                    }
                }
            }
            // The raw reply is returned, but onPostExecute ignores it and uses rows.
            return res
        }
        override fun onPostExecute(result: String) {
            // When rows is null (no URL, empty reply or invalid JSON) the adapter keeps its
            // current list.
            rows?.let { _this.lineAdapter.setList(it) }
            _this.updateUI()
        }
    }
    /**
     * Switches to the line chosen in the list and, on success, replaces this screen with
     * MainActivity.
     */
    class SwitchNodeTask : AsyncTask<Context, Void, String>() {
        lateinit var context:Context
        lateinit var _this: LineActivity
        lateinit var jsonObj:JSONObject
        override fun onPreExecute() {
        }
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LineActivity
            return getNodeList(context)
        }
        /**
         * Asks the backend for the node of the line the click stored as "area_id".
         */
        fun getNodeList(context: Context): String {
            return CommUrlApi.getLinks(context, _this.getLocalKV(context, "area_id"))
        }
        /**
         * Code 0 hands the answer's node to switchNode and goes back to the main screen, which
         * shows the stored line; another code shows the backend's msg and leaves the line as it was.
         */
        override fun onPostExecute(result: String) {
            // The overlay is hidden first, so every result, including the error dialogs, shows
            // without it.
            _this.hideLoading()
            try {
                // Invalid JSON throws JSONException, which is caught and ends in the generic
                // network error dialog.
                jsonObj = JSONObject(result)
                // optString gives "" for a missing code, so only an explicit 0 (a number or the
                // string "0") counts as success.
                if (jsonObj.optString("code") == "0") {
                    // If "node" is missing, getString throws JSONException, and the generic error
                    // dialog follows.
                    CommUrlApi.switchNode(context, jsonObj.getString("node"))
                    val intent = Intent(_this, MainActivity::class.java)
                    _this.startActivity(intent)
                    _this.finish()
                    return
                }
                if (jsonObj.optString("msg") != "") {
                    CommUrlApi.build_alert(_this, "提示", jsonObj.get("msg").toString(), "确定", {})
                    return
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Reached on parse errors, and when the code is not 0 and there is no msg.
            CommUrlApi.build_alert(_this, "提示", "网络链接错误，请稍后再试", "确定", {})
        }
    }

    /**
     * Stretches the list down to the bottom marker when the list ends above it, reusing the
     * list_layout margin and width.
     */
    fun updateList() {
        val activity = this@LineActivity;
        val screenWidthDp = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        val screenHeightDp = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density;

        val bottomLineLocation = IntArray(2)
        bottom_line.getLocationOnScreen(bottomLineLocation)

        val nodeListLocation = IntArray(2)
        nodeList.getLocationOnScreen(nodeListLocation)
        Log.e("TAG", "list_layout: " + bottomLineLocation[1]+" , "+nodeListLocation[1])
        Log.e("TAG", "list_layout: " + bottom_line.getBottom() + " , " + nodeList.getBottom())
        val navigationBarResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val navigationBarHeight = resources.getDimensionPixelSize(navigationBarResId) // 获取导航栏高度像素
        val density = resources.displayMetrics.density
        val statusBarHeight = resources.getDimensionPixelSize(statusBarResId)// 获取状态栏高度
        val statusBarHeightDp = statusBarHeight / density // 状态栏高度 dp

        // The gap in dp between the marker's bottom and the list's bottom, from the last layout
        // pass. For example, 2280 px minus 2265 px at density 3 is 5 dp. If neither view has been
        // laid out, both are 0 and nothing changes.
        var diffHeight = (bottom_line.getBottom()-nodeList.getBottom())/density
        // The list only ever grows here; a negative gap leaves it as it is.
        if(diffHeight > 0){
            val node_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            node_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeightDp * 0.07).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
            node_params.gravity = Gravity.TOP
            node_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screenWidthDp, activity.getResources().getDisplayMetrics()).toInt()
            // The 5 dp gap from the example turns 701.4 dp into 706.4 dp.
            val hei_px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeightDp*0.93 - statusBarHeightDp + diffHeight).toFloat(), activity.getResources().getDisplayMetrics()).toInt()
            node_params.height = hei_px4
            // Setting new layout parameters makes the list lay out again at the new height.
            nodeList.setLayoutParams(node_params)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this@LineActivity
        // The XML layout goes in first, so the views added later with addContentView stack above
        // it.
        activity.setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        // The overlay is added last, so it draws over both the header and the list.
        loading_layout()
        try {
            // The overlay stays up until updateUI hides it in the task's onPostExecute.
            showLoading()
            val nodeListTask = NodeListTask()
            nodeListTask.execute(activity)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        CommUrlApi.getMyInfoInterval(activity)

        CommUrlApi.getUpdateInterval(activity);
    }

    // 屏蔽返回键
    override fun onBackPressed() {
    }

    /**
     * resultCode is not checked, so any return from the login or VIP screen reloads the list, even
     * if it was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10087) {
            showLoading()
            // A new task is created each time because an AsyncTask instance can only be executed
            // once.
            val nodeListTask = NodeListTask()
            nodeListTask.execute(this)
        }
    }

}
