/*
 * On click, replaces the loading alert with the progress layer and starts a new NodeTask on the
 * activity, as a retry from the alert.
 */
package com.renlebex.hd100.ui

import android.view.View

class LoadingStartClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.loading_alert_bg.visibility = View.GONE
        activity.loading_progress_bg.visibility = View.VISIBLE
        MainActivity.NodeTask().execute(activity)
    }
}
