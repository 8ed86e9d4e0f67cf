package com.renlebex.hd100.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class NoticeOutlineProvider(private val screenWidth: Float) : ViewOutlineProvider() {
    /**
     * The corner radius is 5% of the screen width, e.g. a width of 1080 gives a radius of
     * 54.
     */
    override fun getOutline(view: View?, outline: Outline?) {
        outline?.setRoundRect(0, 0, view!!.width, view.height, (screenWidth * 0.05).toFloat())
    }
}
