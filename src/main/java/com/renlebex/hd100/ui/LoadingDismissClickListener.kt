/*
 * On click, hides the alert, node and progress loading layers together, so no part of the loading
 * overlay stays on screen.
 */
package com.renlebex.hd100.ui

import android.view.View

class LoadingDismissClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.loading_alert_bg.visibility = View.GONE
        activity.loading_node_bg.visibility = View.GONE
        activity.loading_progress_bg.visibility = View.GONE
    }
}
