/*
 * On click, starts ShareActivity from the main activity, the same as OpenShareAction but as a view
 * listener.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.view.View

class OpenShareActivityClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(activity, ShareActivity::class.java)
        activity.startActivity(intent)
    }
}
