/*
 * Reads the subscription's text at url off the main thread. On the UI thread it decodes that text
 * with Utils.decode and imports the result through importBatchConfig under id.
 */
package com.renlebex.hd100.ui

import com.renlebex.hd100.util.Utils

import java.net.URL

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ImportSubscriptionBlock(private val activity: MainActivity, private val url: String, private val id: String) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(p: AnkoAsyncContext<MainActivity>) {
        val configText = URL(url).readText()
        p.uiThread {
            activity.importBatchConfig(Utils.decode(configText), id)
        }
    }
}
