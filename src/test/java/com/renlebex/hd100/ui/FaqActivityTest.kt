/*
 * Opens the FAQ screen against the backend's two questions and checks the list that opens answers
 * in place. Tapping a question inserts its answer row right after it, and tapping the question
 * again removes the row. The rows are then swapped for MainThreadRows, a question is added to the
 * backend, and returnFrom10087 triggers a reload whose row changes must all happen on the main
 * thread.
 */
package com.renlebex.hd100.ui

import android.widget.ListView
import com.renlebex.hd100.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaqActivityTest {
    @Test
    fun questionsListedAndAnswersOpenAndClose() {
        val backend = TestSupport.startBackend()
        storeDeviceInfo()
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        val list = faq.allViews().filterIsInstance<ListView>().single()
        TestSupport.waitUntil { (list.adapter?.count ?: 0) == 2 }
        fun item(i: Int) = list.adapter.getItem(i) as FaqItem
        assertEquals(listOf("如何连接？", "如何开通VIP？"), (0..1).map { item(it).q })

        // Tapping question 1 inserts its answer at position 2, so the count goes from 2 to 3. The
        // answer row has region 0.
        list.performItemClick(null, 1, 1)
        assertEquals(3, list.adapter.count)
        assertEquals("在VIP页面选择套餐并支付。", item(2).a)
        assertEquals(0, item(2).region)
        // The answer row itself doesn't react; the question closes it.
        list.performItemClick(null, 2, 2)
        assertEquals(3, list.adapter.count)
        list.performItemClick(null, 1, 1)
        assertEquals(2, list.adapter.count)
        // After closing, the question's state is back to 0.
        assertEquals(0, item(1).state)

        // Coming back reloads the rows, changing them on the main thread only.
        val rows = MainThreadRows<FaqItem>(list.adapter)
        // From here on, every change to the rows is recorded, so changedOffMain reveals any change
        // made off the main thread during the reload.
        faq.listAdapter.setList(rows)
        backend.faq.add("如何续费？" to "在VIP页面续费。")
        faq.returnFrom10087()
        TestSupport.waitUntil { list.adapter.count == 3 }
        assertEquals("如何续费？", item(2).q)
        assertFalse(rows.changedOffMain)
    }
}
