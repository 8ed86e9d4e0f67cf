/*
 * Checks that WebActivity loads the URL from its "url" extra, shows the "title" extra, keeps the
 * WebView's bottom edge inside the display, and finishes when the first ImageView, the back
 * control, is clicked.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun showsPageWithTitleAndBackCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("title", "购买VIP").putExtra("url", "http://127.0.0.1:9/pay?id=1")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val web = activity.allViews().filterIsInstance<WebView>().single()
        // lastLoadedUrl is what the shadow WebView recorded as loaded.
        assertEquals("http://127.0.0.1:9/pay?id=1", shadowOf(web).lastLoadedUrl)
        // the page ends at the screen's bottom, not past it
        val place = web.layoutParams as android.widget.FrameLayout.LayoutParams
        // The top margin plus the height must not exceed the display height in pixels.
        assertTrue(place.topMargin + place.height <= activity.resources.displayMetrics.heightPixels)
        assertTrue(activity.texts().contains("购买VIP"))
        activity.allViews().filterIsInstance<ImageView>().first().performClick()
        assertTrue(activity.isFinishing)
    }
}
