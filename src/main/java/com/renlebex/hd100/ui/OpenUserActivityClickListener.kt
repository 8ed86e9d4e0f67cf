/*
 * On click, starts UserActivity from the main activity with an explicit intent, whichever view was
 * tapped.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.view.View

class OpenUserActivityClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(activity, UserActivity::class.java)
        activity.startActivity(intent)
    }
}
