/*
 * Reads the whole text at url in the async context, then hands it to importCustomizeConfig on the
 * UI thread. A failed read throws before the activity is called.
 */
package com.renlebex.hd100.ui

import java.net.URL

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ImportCustomUrlBlock(private val activity: MainActivity, private val url: String) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(p: AnkoAsyncContext<MainActivity>) {
        val configText = URL(url).readText()
        p.uiThread {
            activity.importCustomizeConfig(configText)
        }
    }
}
