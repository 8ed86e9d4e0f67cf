package com.renlebex.hd100.ui

import android.content.Intent

// 分享优惠
internal class MainActivityDoToggle3(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val shareIntent = Intent(activity, ShareActivity::class.java)
        activity.startActivity(shareIntent)
    }
}
