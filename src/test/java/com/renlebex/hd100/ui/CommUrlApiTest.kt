/*
 * Checks CommUrlApi's shared key-value store, account state, dialogs and backend calls, mostly
 * through real screens run in Robolectric. Each backend test starts a fresh backend whose address
 * is stored first, so every request in that test goes there. Work that finishes on background
 * threads is awaited with TestSupport.waitUntil, which idles the main looper between checks. Tests
 * that rely on shared globals such as lastCheckToken or isInitElva set them before calling the
 * code under test.
 */
package com.renlebex.hd100.ui

import android.provider.Settings
import android.widget.EditText
import android.widget.GridView
import com.renlebex.hd100.AngApplication
import com.renlebex.hd100.TestSupport
import com.renlebex.hd100.isInitElva
import com.renlebex.hd100.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommUrlApiTest {
    private val app = RuntimeEnvironment.getApplication()


    /**
     * Fills the screen's first EditText with the account and its second with the password, in that
     * order, then presses the button with the given text. The request is still running on return,
     * so callers wait for its outcome.
     */
    private fun logIn(button: String, account: String, passwd: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val edits = login.allViews().filterIsInstance<EditText>()
        edits[0].setText(account)
        edits[1].setText(passwd)
        login.press(button)
        return login
    }

    @Test
    fun valueStoredByCommUrlApiIsReadByScreensOwnStore() {
        // The key is written through CommUrlApi and read through LineActivity, then the reverse.
        // This shows both sides use one store. The activity is only built, with no lifecycle run.
        CommUrlApi.setLocalKV(app, "api_lines", "http://127.0.0.1/lines")
        val line = Robolectric.buildActivity(LineActivity::class.java).get()
        assertEquals("http://127.0.0.1/lines", line.getLocalKV(app, "api_lines"))
        line.setLocalKV(app, "area_name", "香港")
        assertEquals("香港", kv("area_name"))
    }

    @Test
    fun loginStateAndExpiryFromStoredAccount() {
        // Seconds since the epoch, the unit user_endtime is stored in.
        val now = System.currentTimeMillis() / 1000
        fun store(level: String, end: Long) {
            CommUrlApi.setLocalKV(app, "user_token", "t1")
            CommUrlApi.setLocalKV(app, "user_level", level)
            CommUrlApi.setLocalKV(app, "user_endtime", end.toString())
        }
        // A token with an end time 60 s in the past counts as logged in but not VIP. endtime
        // returns the stored value as an Int.
        store("1", now - 60)
        assertTrue(CommUrlApi.isLogin(app))
        assertFalse(CommUrlApi.isVip(app))
        assertEquals((now - 60).toInt(), CommUrlApi.endtime(app))
        store("1", now + 3600)
        assertTrue(CommUrlApi.isVip(app))
        // VIP needs both level "1" and a future end time: level "0" with an hour left is still not
        // VIP.
        store("0", now + 3600)
        assertFalse(CommUrlApi.isVip(app))
        // After logout, endtime reads 0 and user_nick is empty.
        CommUrlApi.logout(app)
        assertFalse(CommUrlApi.isLogin(app))
        assertEquals(0, CommUrlApi.endtime(app))
        assertEquals("", kv("user_nick"))
    }

    @Test
    fun dialogButtonsRunTheirOwnCallbackAndClose() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each callback appends its own tag, so the string records which callbacks ran and in what
        // order.
        var ran = ""
        CommUrlApi.build_alert2(activity, "提示", "切换线路需要先断开", "取消", "立即断开", { ran += "cancel," }, { ran += "sure," })
        assertTrue(activity.texts().contains("切换线路需要先断开"))
        activity.press("取消")
        assertEquals("cancel,", ran)
        // Each press runs only its own callback and removes the dialog. The final check shows
        // every dialog opened here was also taken off alertViews.
        assertFalse(activity.texts().contains("切换线路需要先断开"))
        CommUrlApi.build_alert2(activity, "提示", "切换线路需要先断开", "取消", "立即断开", { ran += "cancel," }, { ran += "sure," })
        activity.press("立即断开")
        assertEquals("cancel,sure,", ran)
        CommUrlApi.build_alert(activity, "提示", "已复制", "好的") { ran += "ok" }
        activity.press("好的")
        assertEquals("cancel,sure,ok", ran)
        assertFalse(activity.texts().contains("已复制"))
        assertTrue(AngApplication.application.alertViews.isEmpty())
    }

    @Test
    fun inAppLinkOpensWebActivityWithItsAddress() {
        CommUrlApi.setLocalKV(app, "api_forgot", "http://127.0.0.1/forgot")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.press("忘记密码?")
        val next = shadowOf(login).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        assertEquals("http://127.0.0.1/forgot", next.getStringExtra("url"))
    }

    @Test
    fun whiteListWarningRecordsTodayAndOffersSettings() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A past date makes isToday false first, so the later true shows that doWhiteListWarning
        // wrote today's date.
        CommUrlApi.setLocalKV(app, "last_notice_warning", "2000-01-01")
        assertFalse(CommUrlApi.isToday(app, "last_notice_warning"))
        CommUrlApi.doWhiteListWarning(activity)
        assertTrue(CommUrlApi.isToday(app, "last_notice_warning"))
        assertTrue(activity.texts().any { it.contains("后台运行") })
        activity.press("去设置")
        // The settings button opens the battery-optimization exemption settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun registerThenLogIn() {
        TestSupport.startBackend()
        var login = logIn("注册并登录", "tester01", "secret1")
        // The screen finishing marks a successful register-and-login. The end time is positive but
        // not yet VIP.
        TestSupport.waitUntil { login.isFinishing }
        val token = kv("user_token")
        assertNotEquals("", token)
        assertEquals("tester01", kv("user_nick"))
        assertTrue(CommUrlApi.endtime(app) > 0)
        assertFalse(CommUrlApi.isVip(app))
        assertTrue(kv("api_lines").endsWith("/lines"))

        CommUrlApi.logout(app)
        login = logIn("登     录", "tester01", "secret1")
        TestSupport.waitUntil { login.isFinishing }
        assertNotEquals("", kv("user_token"))
        // A second login for the same account must be given a token different from the first one.
        assertNotEquals(token, kv("user_token"))
        assertEquals("tester01", kv("user_nick"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        TestSupport.startBackend()
        // Registering directly makes the account exist, so the failing login below is refused only
        // for its password. The screen stays open and the account stays logged out.
        CommUrlApi.doRegister(app, "tester02", "", "secret1")
        val login = logIn("登     录", "tester02", "wrong12")
        TestSupport.waitUntil { login.texts().contains("账号或密码错误") }
        assertFalse(login.isFinishing)
        assertFalse(CommUrlApi.isLogin(app))
    }

    @Test
    fun rejectedTokenLogsOutThroughInfoIntervalTaskAtMostOncePerInterval() {
        TestSupport.startBackend()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        CommUrlApi.setLocalKV(app, "user_token", "stale")
        // Zeroing the timestamp lets the first interval call run. The backend rejects the token,
        // which logs out and starts LoginActivity.
        lastCheckToken = 0
        CommUrlApi.getMyInfoInterval(activity)
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertFalse(CommUrlApi.isLogin(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        CommUrlApi.setLocalKV(app, "user_token", "stale")
        CommUrlApi.getMyInfoInterval(activity)
        // A second call inside the interval does nothing: after 500 ms and one looper idle, the
        // stale token is still stored and no screen was started.
        Thread.sleep(500)
        TestSupport.waitUntil { true }
        assertTrue(CommUrlApi.isLogin(app))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Moving the timestamp back 300 s lets the call run again. This shows the interval is at
        // most 300 seconds.
        lastCheckToken -= 300
        CommUrlApi.getMyInfoInterval(activity)
        TestSupport.waitUntil { !CommUrlApi.isLogin(app) }
    }

    @Test
    fun infoAnswerStoredAndReadByVipScreen() {
        TestSupport.startBackend()
        // The info task runs directly. Its answer stores api_vips and user_level "0", and
        // VipActivity then fills its grid from the stored data with 3 entries.
        CommUrlApi.InfoTask().execute(app)
        TestSupport.waitUntil { kv("api_vips") != "" }
        assertEquals("0", kv("user_level"))
        assertFalse(CommUrlApi.isVip(app))
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        TestSupport.waitUntil { vip.allViews().filterIsInstance<GridView>().any { (it.adapter?.count ?: 0) == 3 } }
    }

    @Test
    fun splashNodeSwitchedIntoAngConfigManager() {
        TestSupport.startBackend()
        // The splash activity is only created, so the NodeTask run here is the only thing that
        // picks the node. init_node becomes "1" with 香港01 current and its area stored.
        isInitElva = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        SplashActivity.NodeTask().execute(splash)
        TestSupport.waitUntil { kv("init_node") == "1" }
        assertEquals("香港01", AngConfigManager.currConfigName())
        assertEquals("香港", kv("area_name"))
        assertEquals("1", CommUrlApi.getAlive(app, "&n=" + AngConfigManager.currConfigName()))
    }
}
