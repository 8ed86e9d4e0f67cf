/*
 * Closes the update prompt: hides auto_update, clears need_update, then goes on to node_init.
 */
package com.renlebex.hd100.ui

import android.view.View

internal class UpdateLaterClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.auto_update.visibility = View.GONE
        activity.need_update = false
        activity.node_init()
    }
}
