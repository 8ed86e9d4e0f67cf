/*
 * On click, opens the URL stored locally under "notice_action" with a generic view intent; an
 * empty stored value makes the click do nothing.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.net.Uri
import android.view.View

class NoticeActionClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val action = activity.getLocalKV(activity, "notice_action")
        if (action != "") {
            val urlIntent = Intent()
            urlIntent.action = Intent.ACTION_VIEW
            val url = Uri.parse(action)
            urlIntent.data = url
            activity.startActivity(urlIntent)
        }
    }
}
