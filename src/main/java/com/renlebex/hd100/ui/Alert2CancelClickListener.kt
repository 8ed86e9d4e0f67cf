package com.renlebex.hd100.ui

import android.view.View

import arm.Loader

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
    companion object {
        @JvmStatic
        private external fun native_special_clinit2(): Unit

        init {
            // Uses index 5, separate from the confirm listeners at 3 and 4.
            Loader.registerNativesForClass(5)
            Alert2CancelClickListener.native_special_clinit2()
        }
    }

}
