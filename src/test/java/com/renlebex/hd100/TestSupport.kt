package com.renlebex.hd100

import android.os.Looper
import com.renlebex.hd100.ui.CommUrlApi
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend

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

    private var backend: Backend? = null

    /** Starts a fresh backend stand-in (stopping the last one) and points the app at it through `api_domain`. */
    fun startBackend(): Backend {
        backend?.stop()
        val server = Backend().start()
        backend = server
        CommUrlApi.setLocalKV(RuntimeEnvironment.getApplication(), "api_domain", server.base)
        return server
    }
}
