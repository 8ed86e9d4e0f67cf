/*
 * Runs app screens in Robolectric against a freshly started backend and checks two effects: the
 * notice fetched when the login screen opens, and the ad screen launched when an activity returns
 * to the foreground. Each test first sets the backend's answers and the shared globals, such as
 * lastCheckToken, lastGetUpdate and lastReloadAd, that gate timed work. The ad test then clears
 * the globals it changed so later tests do not see them.
 */
package com.renlebex.hd100

import android.app.Activity
import android.content.Intent
import com.renlebex.hd100.ui.CommUrlApi
import com.renlebex.hd100.ui.LoadingActivity
import com.renlebex.hd100.ui.LoginActivity
import com.renlebex.hd100.ui.MainActivity
import com.renlebex.hd100.ui.isRunningMain
import com.renlebex.hd100.ui.kv
import com.renlebex.hd100.ui.lastCheckToken
import com.renlebex.hd100.ui.lastGetUpdate
import com.renlebex.hd100.ui.storeDeviceInfo
import org.json.JSONObject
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
        backend.noticeAction = null // a notice without an action is still taken
        // Cleared first, so the final assertTrue can only pass if the fetch sets it again.
        isNeedShowNotice = false
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The fetch finishes off the main thread, so the wait idles the main looper until the
        // message is stored, and fails after the default 10000 ms.
        TestSupport.waitUntil { kv("notice_message") == "今晚维护" }
        assertEquals("9", kv("notice_id"))
        assertTrue(isNeedShowNotice)
    }

    @Test
    fun comingBackShowsTheDownloadedAdOncePerIntervalUnlessVip() {
        val backend = TestSupport.startBackend()
        // Ad 6 carries no img field, so only ad 7 has a picture to download. The screen opened
        // later is checked for loopId 7.
        backend.reloadAd = 1
        backend.ads.add(JSONObject().put("id", "6"))
        backend.ads.add(JSONObject().put("id", "7").put("img", backend.base + "/img"))
        // the main screen's start stores the info and downloads the pictures of the ads
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The picture is stored under the ads_ prefix followed by the ad id, so this waits for ad
        // 7's download.
        TestSupport.waitUntil { File(app.cacheDir, "blackhole/ads_7").exists() }
        // Seconds since the epoch. Both check timestamps are set to this second, which marks their
        // interval-gated checks as just run before the returns below.
        val now = (System.currentTimeMillis() / 1000).toInt()
        lastCheckToken = now
        lastGetUpdate = now
        // Runs one full background-and-return cycle, then takes the next activity the screen
        // started, or null if it started none.
        fun comeBack(): Intent? {
            screen.pause().stop().restart().resume()
            return shadowOf(screen.get()).nextStartedActivity
        }
        // Draining the queue here means comeBack only sees activities started by the return
        // itself.
        while (shadowOf(screen.get()).nextStartedActivity != null) {} // what the start itself opened
        val ad = comeBack()!!
        assertEquals(LoadingActivity::class.java.name, ad.component!!.className)
        assertEquals("7", ad.getStringExtra("loopId"))
        // Showing the ad also leaves ads_mode stored as "1".
        assertEquals("1", kv("ads_mode"))
        // not again within reload_interval
        assertNull(comeBack())
        // With the interval lifted, the next null can only come from the account: level 1 with an
        // end time 86400 s (one day) ahead counts as VIP.
        lastReloadAd = 0
        CommUrlApi.setLocalKV(app, "user_level", "1")
        CommUrlApi.setLocalKV(app, "user_endtime", (now + 86400).toString())
        assertNull(comeBack())
        // Destroying the screen and clearing isRunningMain and both timestamps keeps this test's
        // global state out of later tests.
        screen.pause().stop().destroy()
        isRunningMain = false
        lastCheckToken = 0
        lastGetUpdate = 0
    }

    @Test
    fun comingBackWithTheAdsOnButNoAdListStoredOpensNothing() {
        TestSupport.startBackend()
        // The ads are switched on but the stored ad list is empty. lastReloadAd is zeroed so the
        // interval is not what stops the launch.
        CommUrlApi.setLocalKV(app, "reload_ad", "1")
        CommUrlApi.setLocalKV(app, "ads_loops", "")
        lastReloadAd = 0
        // A plain Activity is enough, because the test only checks what happens when any screen
        // comes back from the background.
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        screen.pause().stop().restart().resume()
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }
}
