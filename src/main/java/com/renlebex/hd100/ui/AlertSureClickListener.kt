package com.renlebex.hd100.ui

import android.view.View

import arm.Loader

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

    companion object {
        @JvmStatic
        private external fun native_special_clinit2(): Unit

        init {
            // Natives for this class are registered under index 3, which differs from each other
            // listener's index.
            Loader.registerNativesForClass(3)
            AlertSureClickListener.native_special_clinit2()
        }
    }
}
