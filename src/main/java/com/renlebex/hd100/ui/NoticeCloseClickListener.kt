/*
 * On click, hides the notice view and sets the package-level isNeedShowNotice flag to false.
 */
package com.renlebex.hd100.ui

import android.view.View
import com.renlebex.hd100.isNeedShowNotice

class NoticeCloseClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.notice_bg.visibility = View.GONE
        isNeedShowNotice = false
    }
}
