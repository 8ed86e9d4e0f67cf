/*
 * Invoking it starts VipActivity from the held MainActivity with an explicit intent carrying no
 * extras.
 */
package com.renlebex.hd100.ui

import android.content.Intent

//会员计划
internal class OpenVipAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(activity, VipActivity::class.java)
        activity.startActivity(intent)
    }
}
