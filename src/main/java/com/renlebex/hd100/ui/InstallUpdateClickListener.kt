/*
 * Click handler that has MainActivity install update.apk from the blackhole folder under the app's
 * cache directory.
 */
package com.renlebex.hd100.ui

import android.view.View

import java.io.File

//    自动更新
internal class InstallUpdateClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.installApk(activity.cacheDir.toString() + File.separator + "blackhole" + File.separator + "update.apk")
    }
}
