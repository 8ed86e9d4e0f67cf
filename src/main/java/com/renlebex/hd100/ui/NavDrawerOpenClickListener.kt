/*
 * Opens the side drawer: MainActivity.nav_init runs first, then the drawer background becomes
 * visible with a 100 ms slide-in from the left.
 */
package com.renlebex.hd100.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

//侧边栏
internal class NavDrawerOpenClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.nav_init()

        // X goes from -1.0 of the view's own width, fully left of its place, to 0; Y stays at 0.
        val mHiddenAction = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)

        mHiddenAction.duration = 100

        activity.nav_drawer_bg.visibility = View.VISIBLE
        activity.nav_drawer_bg.animation = mHiddenAction
    }
}
