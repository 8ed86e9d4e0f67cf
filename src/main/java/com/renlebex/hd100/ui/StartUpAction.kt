/*
 * Shows the loading overlay, then executes a new MainActivity.StartUpTask with the activity.
 */
package com.renlebex.hd100.ui

//    配置文件初始化
internal class StartUpAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showLoading("配置文件初始化..")
        MainActivity.StartUpTask().execute(activity)
    }
}
