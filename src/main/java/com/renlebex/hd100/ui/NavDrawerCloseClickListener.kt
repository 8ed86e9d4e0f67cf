/*
 * On click, hides the navigation drawer and gives it a 100 ms slide-left animation.
 */
package com.renlebex.hd100.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

class NavDrawerCloseClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Relative values move the view from its own position to one full width left, e.g. a 300
        // px drawer ends 300 px left, with no vertical change.
        val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
        translateAnimation.duration = 100

        activity.nav_drawer_bg.visibility = View.GONE
        activity.nav_drawer_bg.animation = translateAnimation
    }
}
