/*
 * Renders one selectable option card per FreeItem, with every view built in code and sized as a
 * fraction of the screen width in dp. Items come from the list handed to the ArrayAdapter
 * constructor. getView reads the item at a position, lays out its name, mid_desc text, sale price
 * and a fixed label inside a rounded card, then centres the card in a full-width row. The row
 * whose position equals defaultIndex gets a green border and the yes icon; every other row gets a
 * grey border and the yes_black icon. Each row's tag carries a ViewHolder pointing at the card and
 * its icon.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R

class FreeAdapter(context: Context, resource: Int, freelist: ArrayList<FreeItem>): ArrayAdapter<FreeItem>(context,resource,freelist){

    lateinit var mList: ArrayList<FreeItem>
    /**
     * Position drawn as selected. Rows already on screen keep their look until getView runs again
     * for them.
     */
    var defaultIndex: Int = 0

    /**
     * Attached to each row as its tag, so callers can reach the card frame and check icon without
     * searching the view tree.
     */
    class ViewHolder {
        lateinit var mBlockView: FrameLayout
        lateinit var mCheckView: ImageView
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var holder: ViewHolder

        // ArrayAdapter.getItem returns the element at this position from the constructor's list.
        var free = this.getItem(position) as FreeItem

        // Screen width in dp, e.g. 1080 px at density 3 gives 360 dp. Every offset and size below
        // scales from this.
        val screenWidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        // Screen height in dp; only the first box_params height reads it.
        val screenHeight = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density

        var holder_box = FrameLayout(context)

        var holder_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        var box_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        box_params.gravity = Gravity.LEFT
        // A left margin of 0.1 plus a width of 0.8 leaves 0.1 on the right, so the card is
        // centred: at 360 dp it is 36 dp in and 5.4 dp down.
        box_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        box_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.015 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        box_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((0.8 * screenWidth).toFloat() ), context.resources.displayMetrics).toInt()
        box_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((0.12 * screenHeight).toFloat() ), context.resources.displayMetrics).toInt()

        /**
         ** Now Background Design
         */

        var box_design = GradientDrawable()

        var box = FrameLayout(context)

        var box_name = TextView(context)

        box_name.setText(free.name)
        box_name.setGravity(Gravity.LEFT)
        // Text size is in sp, so this is 18 sp at 360 dp. setFakeBoldText thickens the strokes
        // without needing a bold typeface.
        box_name.setTextSize((0.05 * screenWidth).toFloat())
        box_name.setTextColor(Color.parseColor("#F2AA36"))
        box_name.paint.setFakeBoldText(true)

        var box_name_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        box_name_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        box_name_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        // The 2 is subtracted after conversion to int, so it removes 2 pixels, not 2 dp. The same
        // applies to the other widths below.
        box_name_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.80 * screenWidth).toFloat(), context.resources.displayMetrics).toInt() - 2
        box_name_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()

        box.addView(box_name,box_name_params)

        var mid_desc = TextView(context)

        mid_desc.setText(free.mid_desc)
        mid_desc.setGravity(Gravity.CENTER_VERTICAL)
        mid_desc.setTextSize((0.03 * screenWidth).toFloat())
        mid_desc.setTextColor(Color.parseColor("#FFFFFF"))

        var mid_desc_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        mid_desc_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        // The description starts 39.6 dp from the card top and spans half the screen width, 180 dp
        // at 360 dp.
        mid_desc_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.11 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        mid_desc_params.gravity = Gravity.LEFT
        mid_desc_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.50 * screenWidth).toFloat(), context.resources.displayMetrics).toInt() - 2
        mid_desc_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()

        box.addView(mid_desc,mid_desc_params)


        var price = TextView(context)

        // The sale price is shown as plain toString text, with no number formatting.
        price.setText(free.sale_price.toString())
        price.setGravity(Gravity.CENTER)
        price.setTextSize((0.07 * screenWidth).toFloat())
        price.setTextColor(Color.parseColor("#15BE78"))
        price.paint.setFakeBoldText(true)

        var price_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        price_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        // At 360 dp the price starts 151.2 dp in and is 36 dp wide, less 2 px.
        price_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.42 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        price_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10 * screenWidth).toFloat(), context.resources.displayMetrics).toInt() - 2
        price_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()

        box.addView(price, price_params)

        var price_desc = TextView(context)

        price_desc.setText("个光子")
        price_desc.setGravity(Gravity.CENTER)
        price_desc.setTextSize((0.04 * screenWidth).toFloat())
        price_desc.setTextColor(Color.parseColor("#CCCCCC"))

        var price_desc_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        price_desc_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        // The label starts at half the screen width, 180 dp at 360 dp, and uses a fixed string
        // rather than item data.
        price_desc_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.50 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        price_desc_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15 * screenWidth).toFloat(), context.resources.displayMetrics).toInt() - 2
        price_desc_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()

        box.addView(price_desc, price_desc_params)

        var yes = ImageView(context)
        yes.setImageResource(R.drawable.yes)

        var yes_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        yes_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        // The check icon sits 252 dp in at 360 dp and is 21.6 dp square, with 2 px taken off the
        // width.
        yes_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.70 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        yes_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06 * screenWidth).toFloat(), context.resources.displayMetrics).toInt() - 2
        yes_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()

        box.addView(yes,yes_params)


        // The whole row is one full screen width wide and a quarter of it tall, 360 by 90 dp at
        // 360 dp.
        holder_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        holder_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((0.25 * screenWidth).toFloat() ), context.resources.displayMetrics).toInt()

        // These values replace the width and height set on box_params earlier. The card ends up
        // 0.8 by 0.22 of screen width, 288 by 79.2 dp at 360 dp.
        box_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((0.8 * screenWidth).toFloat() ), context.resources.displayMetrics).toInt()
        box_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((0.22 * screenWidth).toFloat() ), context.resources.displayMetrics).toInt()

        holder_box.setLayoutParams(holder_params)

        // The radius is 9 dp at 360 dp, rounded down to whole pixels and then back to float, e.g.
        // 27 px at density 3.
        box_design.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.025 * screenWidth).toFloat(), context.resources.displayMetrics).toInt().toFloat())
        // setStroke width is in pixels, so the border is 2 px on every density. The icon resource
        // set here replaces the one assigned when the image was created.
        if(position == defaultIndex) {
            box_design.setStroke(2,Color.parseColor("#15BE78"))
            box_design.setColor(Color.parseColor("#203D52"))
            yes.setImageResource(R.drawable.yes)
        } else {
            box_design.setStroke(2,Color.parseColor("#CCCCCC"))
            box_design.setColor(Color.parseColor("#203D52"))
            yes.setImageResource(R.drawable.yes_black)
        }

        box.setBackground(box_design)

        // Outline clipping needs API 21. On older devices only the background drawable is rounded,
        // and child views can draw over its corners.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            box.setOutlineProvider(object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    if (outline != null) {
                        // Uses the same radius as the background drawable, so the clip matches the
                        // drawn corners. A null outline is left untouched.
                        outline.setRoundRect(0,0, view!!.width, view.height,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.025 * screenWidth).toFloat(), context.resources.displayMetrics).toInt().toFloat())
                    }
                }
            })
            box.setClipToOutline(true)
        }

        holder_box.addView(box,box_params)

        // A new holder is made on every call, pointing at this call's card and icon.
        holder = ViewHolder()

        holder.mBlockView  = box
        holder.mCheckView = yes

        // Callers reach the holder through the returned row's tag.
        holder_box.tag = holder

        return holder_box

    }

}
