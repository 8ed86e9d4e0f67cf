package com.renlebex.hd100.ui

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * Handles the confirm button of build_alert2, the two-button dialog. It holds the shared Ref and
 * the confirm callback.
 */
internal class Alert2SureClickListener(
    val loadingNodeBg: Ref.ObjectRef<*>,
    val sureCallback: () -> Unit
): View.OnClickListener {
    external override fun onClick(v: View?): Unit
}
