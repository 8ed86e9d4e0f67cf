/*
 * Builds FAQ list rows entirely in code from a shared list of FaqItem objects, sizing each view as
 * a fraction of the screen width in dp. Callers first hand the list in with setList, and may then
 * insert, remove or clear entries through the other methods. getView reads the entry at a position
 * and picks a layout by its region field. A region of 1 gives a single-line question with an open
 * or closed arrow chosen by state. Any other region gives an HTML-rendered answer whose row height
 * grows with the answer's length.
 */
package com.renlebex.hd100.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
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

class FaqAdapter(val context: Context): BaseAdapter(){

    /**
     * Only setList assigns this, so calling any other method first throws
     * UninitializedPropertyAccessException. The reference itself is stored, so the caller's list
     * and this adapter see each other's changes.
     */
    private lateinit var mList: ArrayList<FaqItem>
    var typeIndex = 0

    override fun getItem(index: Int): Any? {
        return mList[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getCount(): Int {
        return mList.size
    }


    fun setList(list: ArrayList<FaqItem>) {
        mList = list
    }


    /**
     * Insertions, removals and clears change mList only. None of these methods calls
     * notifyDataSetChanged, so the caller must do that before the list view shows the change.
     */
    fun addData(index: Int,item: FaqItem) {
        mList.add(index,item)
    }

    fun addData(item: FaqItem) {
        mList.add(item)
    }


    /**
     * The index must be in 0 until size; add(index, item) also accepts size. Out-of-range indexes
     * throw IndexOutOfBoundsException.
     */
    fun delData(index: Int) {
        mList.removeAt(index)
    }

    fun deleteAll() {
        mList.clear()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var question = this.getItem(position) as FaqItem

        // Screen width converted from pixels to dp, e.g. 1080 px at density 3 gives 360 dp. Each
        // size below is a fraction of this, passed back through applyDimension to get whole
        // pixels.
        val screenWidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val screenHeight = context.resources.displayMetrics.heightPixels

        // At 360 dp the question area is 324 dp wide and 57.6 dp tall.
        val question_w: Float = (0.9 * screenWidth).toFloat()
        val question_h: Float = (0.16 * screenWidth).toFloat()

        // Row height in dp. It stays equal to question_h for question rows and is recomputed for
        // answer rows.
        var answer_h = question_h

        /**
         ** Layout for Holder
         */
        var box = FrameLayout(context)

        /**
         ** Layout for each question
         */
        var qtext = TextView(context)
        qtext.ellipsize = TextUtils.TruncateAt.END
        qtext.setTextColor(Color.parseColor("#F2AA36"))
        qtext.setGravity(Gravity.CENTER_VERTICAL)
        // setTextSize with a bare float uses sp, so at 360 dp this is 16.2 sp.
        qtext.setTextSize((0.045 * screenWidth).toFloat())
        var qtext_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qtext_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.05).toFloat(), context.resources.displayMetrics).toInt()
        qtext_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, question_w, context.resources.displayMetrics).toInt()
        qtext_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, question_h, context.resources.displayMetrics).toInt()

        box.addView(qtext, qtext_params)

        /**
         ** Box Design
         */
        var box_design = GradientDrawable()

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03 * screenWidth).toFloat(), context.resources.displayMetrics)

        box_design.setColor(Color.parseColor("#2D3344"))

        box.background = box_design

        var answer_box = FrameLayout(context)

        var answer_box_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        answer_box_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
        answer_box_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, context.resources.displayMetrics).toInt()

        // Region 1 is a question row: it shows q on one line, and the text is cut with an ellipsis
        // at the end.
        if(question.region == 1) {
            qtext.text = question.q
            qtext.setSingleLine()

            answer_box_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, question_h, context.resources.displayMetrics).toInt()
        } else {
            qtext.setTextColor(Color.parseColor("#FCF1DE"))

            var line_answer: Int
            // FROM_HTML_MODE_COMPACT needs API 24; older devices use the one-argument fromHtml.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                qtext.text = Html.fromHtml(question.a,Html.FROM_HTML_MODE_COMPACT)
            } else {
                qtext.text = Html.fromHtml(question.a)
            }

            /**
             ** 18 characters per line
             */
            line_answer = (question.a.length - 1) / 18 + 1


            var line_text = (0.08 * screenWidth * line_answer)


            /**
             ** change answer_h
             */
            answer_h = ((line_text) + (0.04 * screenWidth)).toFloat()

            answer_box_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, answer_h, context.resources.displayMetrics).toInt()

            qtext_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, answer_h, context.resources.displayMetrics).toInt()
        }

        /**
         ** divider line
         */
        var divider_line = TextView(context)
        divider_line.setBackgroundColor(Color.parseColor("#10000000"))

        var divider_line_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Places the 1 dp line at the row's bottom edge. Because it uses answer_h, it follows the
        // row height for both question and answer rows.
        divider_line_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, answer_h - 1, context.resources.displayMetrics).toInt()
        divider_line_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, context.resources.displayMetrics).toInt()
        divider_line_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (1).toFloat(), context.resources.displayMetrics).toInt()

        answer_box.addView(divider_line,divider_line_params)

        /**
         ** add image
         */
        if(question.region == 1) {
            var image = ImageView(context)

            // A state of 1 shows the open arrow; any other value shows the closed one.
            if(question.state == 1) {
                image.setImageResource(R.drawable.arrow_open)
            } else {
                image.setImageResource(R.drawable.arrow_close)
            }

            var image_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The arrow is 0.04 of screen width square, 14.4 dp at 360 dp, and sits 21.6 dp from
            // the top.
            image_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
            // The left margin is the text's 5% margin plus question_w, so the icon starts where the
            // question text area ends.
            image_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.05).toFloat() + question_w, context.resources.displayMetrics).toInt()

            image_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.04 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()
            image_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.04 * screenWidth).toFloat(), context.resources.displayMetrics).toInt()

            box.addView(image,image_params)
        }

        // The outer frame holds the divider and the row box, and it is what the list displays for
        // this position.
        answer_box.addView(box,answer_box_params)

        return answer_box
    }


}
