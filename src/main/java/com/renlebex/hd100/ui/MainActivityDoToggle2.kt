package com.renlebex.hd100.ui

//    领流量
internal class MainActivityDoToggle2(private val activity: MainActivity): () -> Unit {
    override fun invoke() {
        activity.doReward()
    }
}
