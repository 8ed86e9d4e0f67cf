/*
 * Runs a TCP ping against the k-th vmess config's address and port off the UI thread and keeps the
 * result in its testResult. It then posts a refresh of row k in the activity's adapter back to the
 * UI thread.
 */
package com.renlebex.hd100.ui

import com.renlebex.hd100.util.AngConfigManager
import com.renlebex.hd100.util.Utils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class TcpingTestBlock(private val activity: MainActivity, private val k: Int) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<MainActivity>) {
        AngConfigManager.configs.vmess[k].testResult = Utils.tcping(AngConfigManager.configs.vmess[k].address, AngConfigManager.configs.vmess[k].port)
        // Only the adapter refresh goes back to the UI thread; the ping itself stays in the
        // background.
        it.uiThread {
            activity.adapter.updateSelectedItem(k)
        }
    }
}
