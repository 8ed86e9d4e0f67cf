/*
 * Checks the order history screen: a logged-in account's order shows as one row with its number,
 * time, price, status and description. It also checks that a reload after coming back from a
 * request-10087 screen changes the rows only on the main thread, and that a null data field gives
 * an empty list.
 */
package com.renlebex.hd100.ui

import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.renlebex.hd100.TestSupport
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TicketActivityTest {
    @Test
    fun ordersOfTheAccountListed() {
        val account = logIn(TestSupport.startBackend())
        account.orders.add(JSONObject().put("id", "7").put("ordno", "NO7").put("time", "2024-01-02 03:04:05")
            .put("status", "0").put("statustxt", "未支付").put("rela_money", "80").put("despt", "购买季卡"))
        val tickets = Robolectric.buildActivity(TicketActivity::class.java).setup().get()
        val list = tickets.allViews().filterIsInstance<ListView>().single()
        // The adapter may still be null while the orders load, so a null adapter counts as zero
        // rows.
        TestSupport.waitUntil { (list.adapter?.count ?: 0) == 1 }
        val row = list.adapter.getView(0, null, list) as ViewGroup
        val texts = (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("订单号：NO7", "2024-01-02 03:04:05", "¥80", "未支付", "购买季卡")))

        // Coming back reloads the rows, changing them on the main thread only.
        val rows = MainThreadRows<TicketItem>(list.adapter)
        // Swapping the list in makes the reload write through the flagging list.
        tickets.ticketAdapter.setList(rows)
        account.orders.add(JSONObject().put("id", "8").put("ordno", "NO8"))
        // Requests the reload that request code 10087 triggers.
        tickets.returnFrom10087()
        TestSupport.waitUntil { list.adapter.count == 2 }
        // Two rows arrived and none of the changes came from a background thread.
        assertFalse(rows.changedOffMain)
    }

    @Test
    fun nullOrdersListNoRows() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/tickets") { ex ->
            val body = "{\"data\":null}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Points the screen's orders address at this local server instead of the backend.
            CommUrlApi.setLocalKV(RuntimeEnvironment.getApplication(), "api_tickets", "http://127.0.0.1:${server.address.port}/tickets")
            val list = Robolectric.buildActivity(TicketActivity::class.java).setup().get().allViews().filterIsInstance<ListView>().single()
            TestSupport.waitUntil { list.adapter != null }
            assertEquals(0, list.adapter.count)
        } finally {
            server.stop(0)
        }
    }
}
