package com.renlebex.hd100

import com.renlebex.hd100.ui.CommUrlApi
import com.renlebex.hd100.ui.LoadingActivity
import com.renlebex.hd100.ui.LoginActivity
import com.renlebex.hd100.ui.kv
import com.renlebex.hd100.ui.lastCheckToken
import com.renlebex.hd100.ui.lastGetUpdate
import com.renlebex.hd100.ui.storeDeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AngApplicationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstScreenFetchesTheNotice() {
        val backend = TestSupport.startBackend()
        storeDeviceInfo()
        backend.noticeId = "9"
        backend.noticeMessage = "今晚维护"
        isNeedShowNotice = false
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        TestSupport.waitUntil { kv("notice_message") == "今晚维护" }
        assertEquals("9", kv("notice_id"))
        assertTrue(isNeedShowNotice)
    }

    @Test
    fun comingBackShowsTheCachedAdUnlessVip() {
        TestSupport.startBackend()
        val now = (System.currentTimeMillis() / 1000).toInt()
        lastCheckToken = now
        lastGetUpdate = now
        CommUrlApi.setLocalKV(app, "reload_ad", "1")
        CommUrlApi.setLocalKV(app, "ads_loops", """[{"id":"6"},{"id":"7"}]""")
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        fun comeBack(): String? {
            screen.pause().stop().restart().resume()
            return shadowOf(screen.get()).nextStartedActivity?.component?.className
        }
        assertNull(comeBack())
        File(app.cacheDir, "blackhole/ads_7").apply { parentFile!!.mkdirs(); writeText("ad") }
        assertEquals(LoadingActivity::class.java.name, comeBack())
        assertEquals("1", kv("ads_mode"))
        CommUrlApi.setLocalKV(app, "user_level", "1")
        CommUrlApi.setLocalKV(app, "user_endtime", (now + 86400).toString())
        assertNull(comeBack())
        lastCheckToken = 0
        lastGetUpdate = 0
    }
}
