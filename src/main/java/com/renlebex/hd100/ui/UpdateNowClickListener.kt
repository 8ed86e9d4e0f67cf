/*
 * Swaps the update prompt's background, message, buttons and rowTxt for the tip and progress
 * views. It then starts MainActivity.ApkDownTask to fetch update_action into the cache's blackhole
 * folder as update.apk.
 */
package com.renlebex.hd100.ui

import android.view.View
import android.widget.TextView

import java.io.File


internal class UpdateNowClickListener(private val activity: MainActivity, private val rowTxt: TextView, private val update_action: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.auto_update_bg.visibility = View.GONE
        activity.auto_update_message.visibility = View.GONE
        activity.auto_update_now.visibility = View.GONE
        activity.auto_update_later.visibility = View.GONE
        rowTxt.visibility = View.GONE
        activity.auto_update_tip.visibility = View.VISIBLE
        activity.auto_update_progress_txt.visibility = View.VISIBLE
        activity.auto_update_progress.visibility = View.VISIBLE
        val apkDownParams = MainActivity.ApkDownParams()
        apkDownParams._this = activity
        apkDownParams.downUrl = update_action
        // Ends with a separator so that downName joins into the same path
        // InstallUpdateClickListener installs from.
        apkDownParams.downPath = activity.cacheDir.toString() + File.separator + "blackhole" + File.separator
        apkDownParams.downName = "update.apk"
        MainActivity.ApkDownTask().execute(apkDownParams)
    }
}
