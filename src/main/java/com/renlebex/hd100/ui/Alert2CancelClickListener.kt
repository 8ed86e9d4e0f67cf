package com.renlebex.hd100.ui

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * Handles the cancel button of build_alert2. It shares the Ref type with the confirm listener but
 * keeps its own callback.
 */
internal class Alert2CancelClickListener(
    val loadingNodeBg: Ref.ObjectRef<*>,
    val cancelCallback: () -> Unit
) : View.OnClickListener {
    external override fun onClick(v: View?): Unit

}
