/*
 * Feeds a list from a flat ArrayList of LineItem rows, where region -1 marks a country header and
 * any other region marks a line, and builds each row's views in code on every getView call.
 * setList must run first: addData, deleteAll, delData, getItem and getView force-unwrap the list,
 * while getCount reports 0 until then. The adapter keeps the very list it is given, so its edits
 * show in the caller's list, and none of these methods call notifyDataSetChanged.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R

import java.util.ArrayList

class LineAdapter(private val context:Context):BaseAdapter() {

    private var mList: ArrayList<LineItem>? = null
    private var typeIndex:Int = 0


    fun addData(item: LineItem){ //增加数据节点
        mList!!.add(item)
    }
    /**
     * Index must lie from 0 to the current size, or ArrayList throws; later rows shift down by
     * one.
     */
    fun addData(index:Int,item: LineItem) {
        mList!!.add(index, item)
    }

    fun deleteAll(){ //删除所有数据节点
        mList!!.clear()
    }
    /**
     * Removes in one pass, so the header stays and the rows below it move up by the number
     * removed; a cid with no lines leaves the list unchanged.
     */
    fun delData(cid:Int){ //删除制定数据节点
        // Only the lines go: a header keeps region -1, its lines carry its cid as region too.
        mList!!.removeAll { it.getCid() == cid && it.getRegion() != -1 }
    }

    /**
     * The id is only the position, so it points at a different item once rows are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long { //列表适配器回调
        return position.toLong()
    }

    override fun getItem(position: Int): Any? {
        return mList!![position]
    }

    override fun getCount(): Int {
        return mList?.size ?: 0
    }

    fun getContext():Context{
        return context
    }


    fun setTypeIndex(index:Int){
        typeIndex = index
    }

    fun getTypeIndex():Int{
        return typeIndex
    }

    fun setList(list:ArrayList<LineItem>){  //设置新的列表数据
        mList = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = mList!![position]
        val metrics = context.resources.displayMetrics
        // Screen width in dp, e.g. 1080 px at density 3 gives 360; every size below is a fraction
        // of it passed through px.
        val screenWidth = metrics.widthPixels / metrics.density
        // Turns dp back into whole pixels, truncating: at 360 dp and density 3, the row height
        // 0.16 × 360 = 57.6 dp becomes 172 px.
        fun px(dp: Double): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
        val header = item.getRegion() == -1

        val row = FrameLayout(context)
        row.layoutParams = ViewGroup.LayoutParams(px(screenWidth.toDouble()), px(0.16 * screenWidth))
        val box = FrameLayout(context)
        val box_design = GradientDrawable()
        box_design.setCornerRadius(px(0.025 * screenWidth).toFloat())
        // At 360 dp the box spans 18 to 342 dp, leaving equal 5% gaps on both sides.
        val box_params = FrameLayout.LayoutParams(px(0.9 * screenWidth), px(0.14 * screenWidth))
        box_params.leftMargin = px(0.05 * screenWidth)
        box_params.topMargin = px(0.01 * screenWidth)
        row.addView(box, box_params)

        val name = TextView(context)
        name.setSingleLine()
        name.ellipsize = TextUtils.TruncateAt.END
        name.setGravity(Gravity.CENTER_VERTICAL)
        // With one argument setTextSize takes sp, so 0.045 × 360 gives 16.2 sp.
        name.setTextSize((0.045 * screenWidth).toFloat())
        val name_params = FrameLayout.LayoutParams(px(0.6 * screenWidth), px(0.14 * screenWidth))
        name_params.leftMargin = px(0.05 * screenWidth)
        box.addView(name, name_params)

        val icon = ImageView(context)
        val icon_params = FrameLayout.LayoutParams(px(0.05 * screenWidth), px(0.05 * screenWidth))
        icon_params.leftMargin = px(0.8 * screenWidth)
        icon_params.topMargin = px(0.045 * screenWidth)
        box.addView(icon, icon_params)

        if (header) {
            // A country header: its name and an arrow, open while its lines are shown (state 1).
            name.text = item.getCname()
            name.setTextColor(Color.parseColor("#F2AA36"))
            box_design.setColor(Color.parseColor("#2D3344"))
            icon.setImageResource(if (item.getState() == 1) R.drawable.arrow_open else R.drawable.arrow_close)
        } else {
            // A line: its name, whether it can be used, and the check on the line now chosen.
            val sp = context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
            // Both ids are compared as strings, e.g. id 3 and cid 12 count as chosen only when
            // area_id is "3" and country_id is "12"; a missing key reads as an empty string and
            // matches nothing.
            val chosen = sp.getString("area_id", "") == item.getId().toString() && sp.getString("country_id", "") == item.getCid().toString()
            name.text = item.getName()
            name.setTextColor(Color.parseColor("#FCF1DE"))
            val state = TextView(context)
            state.text = if (item.getEnable() == 1) "可用" else "不可用"
            state.setTextColor(Color.parseColor(if (item.getEnable() == 1) "#15BE78" else "#CCCCCC"))
            state.setGravity(Gravity.CENTER)
            state.setTextSize((0.035 * screenWidth).toFloat())
            val state_params = FrameLayout.LayoutParams(px(0.15 * screenWidth), px(0.14 * screenWidth))
            state_params.leftMargin = px(0.62 * screenWidth)
            box.addView(state, state_params)
            box_design.setColor(Color.parseColor("#203D52"))
            // The stroke is 2 px; on a line that is not chosen it has the fill color, so no border
            // shows.
            box_design.setStroke(2, Color.parseColor(if (chosen) "#15BE78" else "#203D52"))
            icon.setImageResource(if (chosen) R.drawable.yes else R.drawable.yes_black)
        }
        box.background = box_design
        return row
    }



}
