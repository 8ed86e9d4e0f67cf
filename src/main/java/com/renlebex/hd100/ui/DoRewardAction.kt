/*
 * A no-argument callback that calls the activity's doReward each time it is invoked.
 */
package com.renlebex.hd100.ui

class DoRewardAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.doReward()
    }
}
