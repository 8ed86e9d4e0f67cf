/*
 * Forwards every click to the activity's toggle method, whichever view was clicked.
 */
package com.renlebex.hd100.ui

import android.view.View

class ConnectToggleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override
    fun onClick(view: View?) {
        activity.toggle()
    }
}
