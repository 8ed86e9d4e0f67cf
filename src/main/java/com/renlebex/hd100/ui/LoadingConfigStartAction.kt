/*
 * When invoked, shows the loading view with a config-loading message, then starts a new NodeTask
 * on the activity.
 */
package com.renlebex.hd100.ui

class LoadingConfigStartAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showLoading("配置信息加载中..")
        MainActivity.NodeTask().execute(activity)
    }
}
