package com.renlebex.hd100.ui

import android.net.Uri
import android.widget.Toast
import com.renlebex.hd100.R
import rx.functions.Action1

class ReadUriPermissionCallback(private val activity: MainActivity, private val uri: Uri) : Action1<Boolean> {
    /**
     * Receives the result of a runtime permission request for reading the chosen URI.
     */
    override fun call(granted: Boolean) {
        if (granted) {
            try {
                // Reads the whole file into memory as text; a read or import failure is printed and
                // told to the user as a failed import.
                val configText = activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
                activity.importCustomizeConfig(configText)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, "导入失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Denial only shows a toast and nothing is imported.
            Toast.makeText(activity, R.string.toast_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }
}
