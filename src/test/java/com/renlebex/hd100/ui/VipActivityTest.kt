/*
 * Checks the VIP plan screen: the three plans from the backend load into its grid with the plan on
 * sale chosen by default, and buying or opening history asks a device that is not logged in to log
 * in first. It also covers reloading after login while the old data still shows, the empty list
 * when no plans address is stored, and the pay flow: the web page, then the confirm dialog that
 * finishes the screen once the account is paid. open waits for three plans before a test goes on.
 */
package com.renlebex.hd100.ui

import android.app.Activity
import android.content.Intent
import android.widget.GridView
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
class VipActivityTest {
    private fun open(): Pair<VipActivity, GridView> {
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        val grid = vip.allViews().filterIsInstance<GridView>().single()
        TestSupport.waitUntil { (grid.adapter?.count ?: 0) == 3 }
        return vip to grid
    }

    /**
     * The last activity started for a result, read from the screen's shadow.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivityForResult

    @Test
    fun planOnSaleIsTheDefaultRow() {
        TestSupport.startBackend()
        storeDeviceInfo()
        val (vip, grid) = open()
        // Row 1, the quarterly plan at sale price 80, is the default row.
        assertEquals(1, vip.vipAdapter.defaultIndex)
        assertEquals("季卡", (grid.adapter.getItem(1) as VipItem).name)
        assertEquals(80, (grid.adapter.getItem(1) as VipItem).sale_price)
    }

    @Test
    fun buyingAndHistoryAskForLoginFirst() {
        TestSupport.startBackend()
        storeDeviceInfo()
        val (vip, grid) = open()
        // Without a login, tapping a plan shows the login prompt, and "立即登录" starts LoginActivity
        // with request code 10087.
        grid.performItemClick(null, 0, 0)
        assertTrue(vip.texts().contains("需要登录后才能购买"))
        vip.press("立即登录")
        assertEquals(10087, started(vip).requestCode)
        vip.press("历史订单")
        assertTrue(vip.texts().contains("需要登录后才能查看"))
        vip.press("立即登录")
        assertEquals(LoginActivity::class.java.name, started(vip).intent.component!!.className)
    }

    @Test
    fun listReloadedAfterLoginKeepsTheGridsDataUntilTheNewListIsIn() {
        val backend = TestSupport.startBackend()
        storeDeviceInfo()
        val (vip, grid) = open()
        grid.performItemClick(null, 2, 2)
        vip.press("立即登录")
        // Removes the third plan and delays every backend answer by 1000, so the reload after
        // login is still pending when the grid is checked.
        backend.plans.removeAt(2)
        backend.answerDelayMs = 1000
        shadowOf(vip).receiveResult(started(vip).intent, Activity.RESULT_OK, null)
        vip.assertLoadingShows()
        // 300 is well inside the 1000 delay, so the grid still shows the old rows, and its count
        // must match its adapter's.
        Thread.sleep(300)
        assertEquals(grid.count, grid.adapter.count)
        TestSupport.waitUntil { grid.adapter.count == 2 }
    }

    @Test
    fun noListAddressStoredLeavesAnEmptyList() {
        TestSupport.startBackend()
        // No device info is stored here, so the screen has no plans address and must end with an
        // empty adapter.
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        val grid = vip.allViews().filterIsInstance<GridView>().single()
        TestSupport.waitUntil { grid.adapter != null }
        assertEquals(0, grid.adapter.count)
    }

    @Test
    fun historyOpensTheOrders() {
        logIn(TestSupport.startBackend())
        val (vip, _) = open()
        vip.press("历史订单")
        val history = started(vip)
        assertEquals(TicketActivity::class.java.name, history.intent.component!!.className)
        // History starts TicketActivity with request code 10088.
        assertEquals(10088, history.requestCode)
    }

    @Test
    fun payingInWebPageThenConfirmingRefreshesTheAccount() {
        val account = logIn(TestSupport.startBackend())
        val (vip, grid) = open()
        grid.performItemClick(null, 2, 2)
        val pay = started(vip)
        assertEquals(WebActivity::class.java.name, pay.intent.component!!.className)
        val url = pay.intent.getStringExtra("url")!!
        // Grid row 2 is plan 3; the pay URL carries the stored user token and ends with both
        // payment flags at 0.
        assertTrue(url.contains("/pay?plan=3&") && url.contains("token=" + kv("user_token")) && url.endsWith("&weixin=0&alipay=0"))
        // The page records an unpaid order and pays nothing.
        CommUrlApi.getAction(vip, url)
        assertEquals("未支付", account.orders.single().getString("statustxt"))
        assertFalse(account.paid())

        // A cancelled result shows the confirm dialog; "未支付" keeps the screen open.
        shadowOf(vip).receiveResult(pay.intent, Activity.RESULT_CANCELED, Intent())
        vip.press("未支付")
        assertFalse(vip.isFinishing)
        shadowOf(vip).receiveResult(pay.intent, Activity.RESULT_CANCELED, Intent())
        account.level = 1
        account.endtime = (System.currentTimeMillis() / 1000 + 86400).toInt()
        // With the account now paid, "支付完成" finishes the screen and the VIP state is stored.
        vip.press("支付完成")
        assertTrue(vip.isFinishing)
        TestSupport.waitUntil { CommUrlApi.isVip(vip) }
    }
}
