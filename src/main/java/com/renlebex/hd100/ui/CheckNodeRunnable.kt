/*
 * Logs, runs a MainActivity.CheckNodeTask on the activity, then calls CommUrlApi's two interval
 * requests with that activity.
 */
package com.renlebex.hd100.ui

import android.util.Log

internal class CheckNodeRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        Log.e("TAG", "isWaitingCheckNodeAlive")
        val checkNodeTask = MainActivity.CheckNodeTask()
        checkNodeTask.execute(activity)
        CommUrlApi.getUpdateInterval(activity)
        CommUrlApi.getMyInfoInterval(activity)
    }
}
