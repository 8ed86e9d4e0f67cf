package com.renlebex.hd100.ui

import android.view.View
import android.view.ViewGroup

import com.renlebex.hd100.AngApplication

import kotlin.jvm.internal.Ref

/**
 * Handles the cancel button of build_alert2. It shares the Ref type with the confirm listener but
 * keeps its own callback.
 */
internal class Alert2CancelClickListener(
    val overlay: Ref.ObjectRef<View>,
    val cancelCallback: () -> Unit
) : View.OnClickListener {
    /** Closes the dialog held in the Ref, then runs the callback. */
    override fun onClick(v: View?): Unit {
        val dialog = overlay.element
        (dialog.parent as? ViewGroup)?.removeView(dialog)
        AngApplication.application.alertViews.remove(dialog)
        cancelCallback()
    }

}
