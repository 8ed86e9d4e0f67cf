/*
 * When invoked, starts ShareActivity from the main activity with an explicit intent.
 */
package com.renlebex.hd100.ui

import android.content.Intent

class OpenShareAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(activity, ShareActivity::class.java)
        activity.startActivity(intent)
    }
}
