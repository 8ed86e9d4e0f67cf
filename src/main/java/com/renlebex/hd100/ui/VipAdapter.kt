/*
 * Builds each row of a VipItem list entirely in code, as a rounded card showing the name, the sale
 * price, the struck-through old price and a middle description. Every size is a fraction of the
 * screen width in dp, converted back to pixels, so the card keeps the same proportions at any
 * density. getView creates a new row tree on every call and stores the card container in a
 * ViewHolder tag, and getItemId ties item ids to positions.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.renlebex.hd100.R

import java.util.ArrayList

/**
 * The list is handed to ArrayAdapter, which serves getItem and the item count from it.
 */
class VipAdapter(context: Context, resource: Int, list: ArrayList<VipItem>) :
    ArrayAdapter<VipItem>(context, resource, list) {

    lateinit var mList: ArrayList<VipItem>
    var defaultIndex = 0

    /**
     * Row tag; getView fills only mBlockView, and puts the card's background container there.
     */
    class ViewHolder {
        lateinit var mTextView: TextView
        lateinit var mBlockView: FrameLayout
    }

    /**
     * Reads the item at position and lays out a fixed tree: an outer FrameLayout row holding one
     * card, with four TextViews placed by margins inside the card. convertView is not consulted,
     * so each call builds a new tree.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // getItem returns a nullable value, so the cast throws if the list holds null at this
        // position.
        val vipItem = getItem(position) as VipItem
        // Screen size in dp: 1080 px at density 3 gives a screenW of 360. Each applyDimension
        // below multiplies back by density, so 0.10 of screenW becomes 108 px, a tenth of the
        // pixel width.
        val screenW = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val screenH = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density
        val frame = FrameLayout(context)
        val fp = ViewGroup.LayoutParams.WRAP_CONTENT
        val rowParams = FrameLayout.LayoutParams(fp, fp)
        val cardParams = FrameLayout.LayoutParams(fp, fp)
        // Card geometry at a screenW of 360: a left margin of 36 dp plus a width of 288 dp leaves
        // 36 dp on the right, so the card is centred. A top margin of 7.2 dp and a height of 86.4
        // dp fit inside the 100.8 dp row.
        cardParams.gravity = Gravity.LEFT
        cardParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.10).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        cardParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.02).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        cardParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.80).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        cardParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.24).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        val bg_view = FrameLayout(context)
        // Positions 0 and 1 get their own backgrounds; every later position shares vip2.
        if (position == 0) {
            bg_view.setBackgroundResource(R.drawable.vip0)
        } else if (position == 1) {
            bg_view.setBackgroundResource(R.drawable.vip1)
        } else {
            bg_view.setBackgroundResource(R.drawable.vip2)
        }

        val nameText = TextView(context)
        nameText.text = vipItem.name
        nameText.gravity = Gravity.CENTER_VERTICAL
        // The textSize setter takes sp, so these sizes are not converted: a screen 640 dp tall
        // gives a 19.2 sp name.
        nameText.textSize = (screenH * 0.03).toFloat()
        nameText.setTextColor(Color.parseColor("#FFFFFF"))
        val nameParams = FrameLayout.LayoutParams(fp, fp)
        nameParams.gravity = Gravity.LEFT
        nameParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        // The 2 is subtracted after the conversion, so it is in pixels: 108 dp at density 3 gives
        // 324 - 2 = 322 px.
        nameParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.30).toFloat(),
            context.resources.displayMetrics
        ).toInt() - 2
        // At a screenW of 360, the name box spans 0 to 72 dp vertically, and CENTER_VERTICAL puts
        // the text around 36 dp.
        nameParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt()

        bg_view.addView(nameText, nameParams)

        val priceText = TextView(context)
        // sale_price is an Int, so a value of 30 shows as "¥30" with no decimals.
        priceText.text = "¥" + vipItem.sale_price.toString()
        priceText.gravity = Gravity.CENTER
        priceText.textSize = (screenW * 0.07).toFloat()
        priceText.setTextColor(Color.parseColor("#FFFFFF"))
        priceText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        val priceParams = FrameLayout.LayoutParams(fp, fp)
        // The price and old price share one column from 55% to 75% of the screen width. Both boxes
        // are 72 dp tall with CENTER gravity, so at a screenW of 360 the old price, pushed down
        // 21.6 dp, sits 21.6 dp below the price.
        priceParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        priceParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.55).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        priceParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt() - 2
        priceParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        bg_view.addView(priceText, priceParams)
        val oldPriceText = TextView(context)
        oldPriceText.text = "原价¥" + vipItem.old_price.toString()
        oldPriceText.gravity = Gravity.CENTER
        oldPriceText.textSize = (screenW * 0.03).toFloat()
        oldPriceText.setTextColor(Color.parseColor("#CCCCCC"))
        val oldPriceParams = FrameLayout.LayoutParams(fp, fp)
        oldPriceParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.06).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        oldPriceParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.55).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        oldPriceParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt() - 2
        oldPriceParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt()

        // Strike-through is added to the paint's own flags, which keeps anti-aliasing.
        oldPriceText.paint.flags = oldPriceText.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG; //中间横线

        bg_view.addView(oldPriceText, oldPriceParams)

        val midDescText = TextView(context)
        midDescText.text = vipItem.mid_desc
        midDescText.gravity = Gravity.CENTER_VERTICAL
        midDescText.textSize = (screenW * 0.03).toFloat()
        midDescText.setTextColor(Color.parseColor("#FFFFFF"))
        val midDescParams = FrameLayout.LayoutParams(fp, fp)
        // The description shares the name's left edge and occupies 43.2 to 72 dp vertically at a
        // screenW of 360, so it lies within the lower part of the name's 72 dp box.
        midDescParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.20).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        midDescParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.12).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        midDescParams.gravity = Gravity.LEFT
        midDescParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.35).toFloat(),
            context.resources.displayMetrics
        ).toInt() - 2
        midDescParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.08).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        bg_view.addView(midDescText, midDescParams)

        // Rounded clipping is applied only from API 21; on older versions the card is not clipped
        // to an outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bg_view.setOutlineProvider(object : ViewOutlineProvider() {
                // Uses the view's current pixel size, so the rounded rect follows the card's
                // laid-out bounds.
                override fun getOutline(view: View?, outline: Outline?) {
                    if (outline != null) {
                        // setRoundRect takes pixels, so the radius is turned from dp into pixels.
                        // A 360 dp wide screen gives 9 dp, which is 27 px at density 3.
                        outline.setRoundRect(
                            0, 0, view!!.width, view.height, TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                (screenW * 0.025).toFloat(),
                                context.resources.displayMetrics
                            )
                        )
                    }
                }
            })
            // 按圆角外框裁剪
            bg_view.setClipToOutline(true)
        }

        // cardParams carry the margins that place the card within the row.
        frame.addView(bg_view, cardParams)

        // 设置外框
        rowParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenW,
            context.resources.displayMetrics
        ).toInt()
        // The row is 0.28 of the width, which is 100.8 dp at a screenW of 360. That leaves 7.2 dp
        // below the card's 7.2 dp top margin and 86.4 dp height.
        rowParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenW * 0.28).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        frame.setLayoutParams(rowParams)
        val holder = ViewHolder()
        holder.mBlockView = bg_view
        // The tag lets a caller holding the row reach the card container without searching its
        // children.
        frame.setTag(holder)
        return frame
    }

    /**
     * Ids equal positions, so an item's id changes when the list is reordered or an item above it
     * is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
