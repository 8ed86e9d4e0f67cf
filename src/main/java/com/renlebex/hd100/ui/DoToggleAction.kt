/*
 * A no-argument callback that calls the activity's do_toggle each time it is invoked.
 */
package com.renlebex.hd100.ui

class DoToggleAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.do_toggle()
    }
}
