/*
 * Tests the free-exchange screen, whose grid lists backend items and whose exchange button carries
 * the chosen item's name. It covers the choice shown after a tap, the login prompt for logged-out
 * users, the reload after a login result, and the points check made by the backend. Each test
 * starts a fresh backend, and storeDeviceInfo (or the login) supplies the stored addresses the
 * screen loads from.
 */
package com.renlebex.hd100.ui

import android.app.Activity
import android.widget.GridView
import android.widget.TextView
import com.renlebex.hd100.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FreeActivityTest {
    /**
     * Waits until the grid holds the backend's two items before returning the screen and its grid.
     */
    private fun open(): Pair<FreeActivity, GridView> {
        val free = Robolectric.buildActivity(FreeActivity::class.java).setup().get()
        val grid = free.allViews().filterIsInstance<GridView>().single()
        TestSupport.waitUntil { (grid.adapter?.count ?: 0) == 2 }
        return free to grid
    }

    // The exchange button carries the chosen item's name.
    private fun FreeActivity.exchange(name: String) =
        allViews().filterIsInstance<TextView>().first { it.text.toString() == name }.performClick()

    @Test
    fun itemsListedAndShareEntryOpensShare() {
        TestSupport.startBackend()
        storeDeviceInfo()
        val (free, grid) = open()
        // Before any tap, the first item's name and a points count of 0 are shown. Tapping grid
        // position 1 switches the shown name to the second item.
        assertTrue(free.texts().containsAll(listOf("1天VIP", "目前拥有0个光子", kv("api_free_text"))))
        grid.performItemClick(null, 1, 1)
        assertTrue(free.texts().contains("7天VIP"))
        free.press("获取光子")
        assertEquals(ShareActivity::class.java.name, shadowOf(free).nextStartedActivity.component!!.className)
    }

    @Test
    fun exchangeNeedsLoginThenTheListReloads() {
        val backend = TestSupport.startBackend()
        storeDeviceInfo()
        val (free, grid) = open()
        grid.performItemClick(null, 1, 1)
        free.exchange("7天VIP")
        assertTrue(free.texts().contains("需要登录后才能进行兑换"))
        free.press("立即登录")
        // The login is started for a result with request code 10087. That result drives the reload
        // below.
        val login = shadowOf(free).nextStartedActivityForResult
        assertEquals(10087, login.requestCode)
        // The reload answers slowly and with one item only: the grid's data stays what the grid
        // was told until the new list is in, and the choice of the gone second item falls back.
        backend.items.removeAt(1)
        backend.answerDelayMs = 1000
        shadowOf(free).receiveResult(login.intent, Activity.RESULT_OK, null)
        // The loading box must be up while the delayed answer, 1000 ms, is pending.
        free.assertLoadingShows()
        Thread.sleep(300)
        // Checked at 300 ms, midway through the delay: the grid's own count still matches its
        // adapter.
        assertEquals(grid.count, grid.adapter.count)
        TestSupport.waitUntil { grid.adapter.count == 1 }
        assertFalse(free.texts().contains("7天VIP"))
    }

    @Test
    fun noListAddressStoredLeavesAnEmptyList() {
        TestSupport.startBackend()
        // Without storeDeviceInfo no list address is stored, so the adapter is set but stays
        // empty. Pressing exchange then shows no login prompt.
        val free = Robolectric.buildActivity(FreeActivity::class.java).setup().get()
        val grid = free.allViews().filterIsInstance<GridView>().single()
        TestSupport.waitUntil { grid.adapter != null }
        assertEquals(0, grid.adapter.count)
        free.press("立即使用光子兑换")
        assertFalse(free.texts().contains("需要登录后才能进行兑换"))
    }

    @Test
    fun exchangeRefusedWithoutPointsThenTakesThem() {
        val account = logIn(TestSupport.startBackend())
        val (free, _) = open()
        free.exchange("1天VIP")
        // The account starts with no points, so the backend refuses an exchange that costs 5.
        TestSupport.waitUntil { free.texts().contains("光子不足，兑换需要5个光子") }
        free.press("确定")
        account.points = 5
        free.exchange("1天VIP")
        TestSupport.waitUntil { free.texts().contains("兑换申请已提交，审核通过后发放") }
        // share_mz is set to 5 before closing the dialog so the later wait can see it reset to
        // "0". account.level staying 0 shows the exchange does not grant the level at once.
        CommUrlApi.setLocalKV(free, "share_mz", "5")
        free.press("确定")
        TestSupport.waitUntil { kv("share_mz") == "0" }
        assertEquals(0, account.level)
    }
}
