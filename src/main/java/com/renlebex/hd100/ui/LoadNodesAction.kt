/*
 * Shows the loading overlay with the node-loading message, then executes a fresh
 * MainActivity.NodeTask on the activity.
 */
package com.renlebex.hd100.ui

//    节点初始化
internal class LoadNodesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showLoading("加速节点加载中..")
        val nodeTask = MainActivity.NodeTask()
        nodeTask.execute(activity)
    }
}
