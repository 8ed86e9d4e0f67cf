package com.renlebex.hd100.ui

import android.view.View
import android.view.ViewGroup

import com.renlebex.hd100.AngApplication

import kotlin.jvm.internal.Ref

/**
 * Handles the single confirm button of build_alert. It carries a shared Ref and the callback the
 * click is meant to run.
 */
internal class AlertSureClickListener(
    val overlay: Ref.ObjectRef<View>,
    val sureCallback: () -> Unit

): View.OnClickListener {
    /** Closes the dialog held in the Ref, then runs the callback. */
    override fun onClick(v: View?): Unit {
        val dialog = overlay.element
        (dialog.parent as? ViewGroup)?.removeView(dialog)
        AngApplication.application.alertViews.remove(dialog)
        sureCallback()
    }
}
