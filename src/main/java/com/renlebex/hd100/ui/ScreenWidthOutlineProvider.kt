package com.renlebex.hd100.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider


//Outline that extends the view horizontally by the screen width.
class ScreenWidthOutlineProvider(private val screenWidth: Float) : ViewOutlineProvider() {

    /**
     * With a width of 1080 the rect spans x=-2048 to x=3128 at full
     * view height.
     */
    override fun getOutline(view:View?, outline:Outline?) {

        outline?.setRect(-2048,0, 2048 + screenWidth.toInt(),view!!.height)
    }
}
