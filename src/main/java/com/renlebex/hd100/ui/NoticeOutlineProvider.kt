package com.renlebex.hd100.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.jvm.internal.Ref

class NoticeOutlineProvider(private val screenWidth: Ref.FloatRef) : ViewOutlineProvider() {
    /**
     * The corner radius is 5% of the shared screen width, e.g. a width of 1080 gives a radius of
     * 54.
     */
    override fun getOutline(view: View?, outline: Outline?) {
        outline?.setRoundRect(0, 0, view!!.width, view.height, (screenWidth.element * 0.05).toFloat())
    }
}
