/*
 * Shows the loading overlay, then runs a new MainActivity.InfoTask on the activity.
 */
package com.renlebex.hd100.ui

//    配置信息初始化
internal class LoadInfoAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showLoading("配置信息加载中..")
        MainActivity.InfoTask().execute(activity)
    }
}
