/*
 * List adapter for order rows, backed by an ArrayList of TicketItem. Callers fill it through
 * setList, deleteAll and addData, and getView builds each row from the item at that position.
 * Every size and offset in a row is a fraction of the screen width in dp.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

class TicketAdapter(val context: Context) : BaseAdapter() {
    private var list: ArrayList<TicketItem> = ArrayList()

    /**
     * Keeps the caller's list object itself, so later deleteAll and addData calls also change that
     * list; none of the three mutators notifies observers.
     */
    fun setList(list: ArrayList<TicketItem>) {
        this.list = list
    }

    fun deleteAll() {
        list.clear()
    }

    fun addData(item: TicketItem) {
        list.add(item)
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): TicketItem = list[position]

    /**
     * Ids are positions, so an item's id shifts when rows before it are removed or inserted.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A new row per call: order number and time on the left, money and status text on the right,
     * the description below, a 1 dp divider at the bottom.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val ticket = getItem(position)
        val dm = context.resources.displayMetrics
        // Screen width in dp: 1080 px at density 3.0 gives 360.
        val screenWidth = dm.widthPixels / dm.density

        val box = FrameLayout(context)
        box.setBackgroundColor(Color.parseColor("#2D3344"))
        // Row height is a quarter of the width: 0.25 x 360 = 90 dp, which is 270 px at density
        // 3.0.
        box.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.25 * screenWidth).toFloat(), dm).toInt())

        // Left, top, width and height as fractions of the width in dp.
        fun addText(text: String, color: String, size: Double, gravity: Int, l: Double, t: Double, w: Double): TextView {
            val tv = TextView(context)
            tv.setText(text)
            tv.setTextColor(Color.parseColor(color))
            // setTextSize(float) is in sp: 0.04 x 360 gives 14.4 sp for the order number.
            tv.setTextSize((size * screenWidth).toFloat())
            tv.setGravity(gravity or Gravity.CENTER_VERTICAL)
            tv.setSingleLine()
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (l * screenWidth).toFloat(), dm).toInt()
            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (t * screenWidth).toFloat(), dm).toInt()
            params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (w * screenWidth).toFloat(), dm).toInt()
            // Every text box is 0.07 of the width tall; the lowest one starts at 0.16 and ends at
            // 0.23, inside the 0.25-high row.
            params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * screenWidth).toFloat(), dm).toInt()
            box.addView(tv, params)
            return tv
        }

        addText("订单号：" + ticket.ordno, "#FCF1DE", 0.04, Gravity.LEFT, 0.05, 0.02, 0.6)
        addText(ticket.time, "#CCCCCC", 0.035, Gravity.LEFT, 0.05, 0.09, 0.6)
        // The right column spans 0.65 to 0.95 of the width, beside the left column's 0.05 to 0.65.
        addText("¥" + ticket.rela_money, "#F2AA36", 0.045, Gravity.RIGHT, 0.65, 0.02, 0.3)
        addText(ticket.statustxt, "#15BE78", 0.035, Gravity.RIGHT, 0.65, 0.09, 0.3)
        addText(ticket.despt, "#CCCCCC", 0.035, Gravity.LEFT, 0.05, 0.16, 0.9)

        val line = TextView(context)
        line.setBackgroundColor(Color.parseColor("#10000000"))
        val line_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm).toInt())
        // Bottom gravity pins the 1 dp divider to the row's lower edge, under the texts.
        line_params.gravity = Gravity.BOTTOM
        box.addView(line, line_params)

        return box
    }
}
