package com.renlebex.hd100.ui

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * Handles the single confirm button of build_alert. It carries a shared Ref and the callback the
 * click is meant to run.
 */
internal class AlertSureClickListener(
    val loadingNodeBg: Ref.ObjectRef<*>,
    val sureCallback: () -> Unit

): View.OnClickListener {
    external override fun onClick(v: View?): Unit
}
