package com.renlebex.hd100.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

import kotlin.jvm.internal.Ref

//Outline that extends the view horizontally by the screen width.
class ScreenWidthOutlineProvider(private val screenWidth: Ref.FloatRef) : ViewOutlineProvider() {

    /**
     * The Ref is read on every call. With a width of 1080 the rect spans x=-2048 to x=3128 at full
     * view height.
     */
    override fun getOutline(view:View?, outline:Outline?) {

        outline?.setRect(-2048,0, 2048 + screenWidth.element.toInt(),view!!.height)
    }
}
