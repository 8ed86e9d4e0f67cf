/*
 * RxJava Action1 that takes a permission request's outcome: if granted, it starts ScannerActivity
 * for a result under the given requestCode; if denied, it shows a short permission-denied toast.
 */
package com.renlebex.hd100.ui

import android.widget.Toast

import com.renlebex.hd100.R

import org.jetbrains.anko.startActivityForResult

import rx.functions.Action1

internal class ScanPermissionCallback(private val activity: MainActivity, private val requestCode: Int) : Action1<Boolean> {
    override fun call(granted: Boolean) {

        if (granted) {
            activity.startActivityForResult<ScannerActivity>(requestCode)
        } else {
            Toast.makeText(activity, R.string.toast_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }
}
