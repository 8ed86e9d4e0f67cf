/*
 * Tests the line list, in which country headers expand or collapse their lines and tapping a line
 * asks the backend to switch to it. Each test starts a fresh backend and stores its info before
 * opening the screen, and most log in through doRegister without a screen. The rows helper renders
 * every row through the adapter, so checks see each row's texts and icon name as one string.
 */
package com.renlebex.hd100.ui

import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.renlebex.hd100.TestSupport
import com.renlebex.hd100.util.AngConfigManager
import org.json.JSONObject
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class LineActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend


    @Before
    fun setUp() {
        // Storing the info answer first gives the screen its list address before it is opened.
        backend = TestSupport.startBackend()
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
    }

    private fun logIn(name: String) {
        // Registers through the backend and stores the returned token directly, so the account
        // counts as logged in without opening LoginActivity.
        val answer = JSONObject(CommUrlApi.doRegister(app, name, "", "secret"))
        CommUrlApi.setLocalKV(app, "user_token", answer.getString("token"))
    }

    /** The screen with its list loaded from the backend's /lines. */
    private fun open(): Pair<LineActivity, ListView> {
        val activity = Robolectric.buildActivity(LineActivity::class.java).setup().get()
        val list = activity.allViews().filterIsInstance<ListView>().single()
        // The list loads on a background task, so this waits until it has any row.
        TestSupport.waitUntil { (list.adapter?.count ?: 0) > 0 }
        return activity to list
    }

    /** Each row as its texts and its icon: header arrow, or the line's check. */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { i ->
        val row = list.adapter.getView(i, null, list)
        // Each row holds exactly one ImageView. The resource its drawable was created from is
        // turned into its entry name.
        val icon = shadowOf(row.allViews().filterIsInstance<ImageView>().single().drawable).createdFromResId
        (row.texts() + app.resources.getResourceEntryName(icon)).joinToString("/")
    }

    @Test
    fun countriesLaidOutByTheirOpenValue() {
        logIn("lines01")
        // With area 301 and country 3 stored, the open country and the chosen line in the
        // assertion below follow from these ids.
        CommUrlApi.setLocalKV(app, "area_id", "301")
        CommUrlApi.setLocalKV(app, "country_id", "3")
        val (activity, list) = open()
        // 香港 open 1: header expanded with its lines; 日本 collapsed; 智能 open 2: lines only.
        assertEquals(listOf("香港/arrow_open", "香港01/可用/yes_black", "香港VIP/不可用/yes_black",
            "日本/arrow_close", "智能选路/可用/yes"), rows(list))
        // showLoading must bring up the screen's loading box.
        activity.showLoading()
        activity.assertLoadingShows()
    }

    @Test
    fun expandingThenCollapsingACountry() {
        logIn("lines04")
        val (_, list) = open()
        // Tapping the collapsed header at position 3 inserts its two lines after it. With no area
        // stored, no line carries the yes icon.
        list.performItemClick(null, 3, 3)
        assertEquals(listOf("香港/arrow_open", "香港01/可用/yes_black", "香港VIP/不可用/yes_black", "日本/arrow_open",
            "日本01/可用/yes_black", "日本VIP/不可用/yes_black", "智能选路/可用/yes_black"), rows(list))
        // Position 3 is the expanded header again, so it collapses first. Then header 0 collapses,
        // leaving only headers and the lines-only country.
        list.performItemClick(null, 3, 3)
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("香港/arrow_close", "日本/arrow_close", "智能选路/可用/yes_black"), rows(list))
    }

    @Test
    fun choosingALineSwitchesTheNode() {
        logIn("lines02")
        val (activity, list) = open()
        list.performItemClick(null, 1, 1)
        TestSupport.waitUntil { activity.isFinishing }
        assertEquals("香港01", AngConfigManager.currConfigName())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("香港", CommUrlApi.getLocalKV(app, "area_name"))
        assertEquals(101, backend.accounts["lines02"]!!.lineId)
    }

    @Test
    fun backendRefusalShowsItsMessage() {
        logIn("lines03")
        val account = backend.accounts["lines03"]!!
        // The account is VIP while the list loads, so the VIP line can be tapped. Its level drops
        // before the tap, so only the backend refuses.
        account.level = 1
        account.endtime = (System.currentTimeMillis() / 1000 + 3600).toInt()
        val (activity, list) = open()
        val before = AngConfigManager.currConfigName()
        account.level = 0
        // Row 2 is the VIP line. The refusal leaves the current node unchanged and starts no
        // screen.
        list.performItemClick(null, 2, 2)
        TestSupport.waitUntil { activity.texts().contains("该线路为VIP专属，请先开通VIP") }
        assertEquals(before, AngConfigManager.currConfigName())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loggedOutTapGetsTheLoginPrompt() {
        val (activity, list) = open()
        list.performItemClick(null, 1, 1)
        // The prompt lives in the window's decor view, so texts and buttons are searched from
        // there.
        val decor = activity.window.decorView
        assertTrue(decor.texts().contains("请先登录后再选择线路"))
        decor.allViews().filterIsInstance<TextView>().first { it.text.toString() == "立即登录" }.performClick()
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        // Back from the login the list reloads, changing its rows on the main thread only.
        val rows = MainThreadRows<LineItem>(list.adapter)
        // Row changes are recorded from here on. Returning RESULT_OK from the login reloads the
        // list, and row 1 becomes enabled for the account that is now logged in.
        activity.lineAdapter.setList(rows)
        logIn("lines05")
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null)
        TestSupport.waitUntil { (list.adapter.getItem(1) as LineItem).getEnable() == 1 }
        assertFalse(rows.changedOffMain)
    }
}
