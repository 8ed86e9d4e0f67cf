/*
 * Line icon click: while the tunnel runs, it shows a dialog asking to disconnect first, with
 * NoOpAction for 取消 and activity.toggle for 立即断开; otherwise it opens LineActivity.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.view.View

//线路图标
internal class SelectLineClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.isRunning) {
            CommUrlApi.build_alert2(activity, "提示", java.lang.String.format("切换线路需要先断开链接"),
                    "取消", "立即断开", NoOpAction) { activity.toggle() }
        } else {
            val lineIntent = Intent(activity, LineActivity::class.java)
            activity.startActivity(lineIntent)
        }
    }
}
