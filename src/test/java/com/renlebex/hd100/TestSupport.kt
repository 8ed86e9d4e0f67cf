package com.renlebex.hd100

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Shared waits for tests whose work runs on background threads and posts back to the main looper. */
object TestSupport {
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
