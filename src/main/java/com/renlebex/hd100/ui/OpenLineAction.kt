/*
 * When invoked, starts LineActivity from the main activity with an explicit intent.
 */
package com.renlebex.hd100.ui

import android.content.Intent

class OpenLineAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(activity, LineActivity::class.java)
        activity.startActivity(intent)
    }
}
