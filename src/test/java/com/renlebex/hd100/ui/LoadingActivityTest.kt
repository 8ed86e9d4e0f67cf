/*
 * Tests the ad screen, which reads its close and countdown settings from the "action" object of
 * the stored info answer. It can also show a downloaded picture chosen by the loopId extra. The
 * tests cover the automatic close after the countdown, a destroyed screen staying unfinished, the
 * tap opening the action address, and the manual close control.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.graphics.Bitmap
import android.widget.ImageView
import com.renlebex.hd100.R
import com.renlebex.hd100.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {
    // The info answer's "action" reaches the screen's own store.
    private fun store(json: String) {
        // The given JSON becomes the "action" field of an info answer, which updateInfo stores.
        CommUrlApi.updateInfo(RuntimeEnvironment.getApplication(), "{\"action\":$json}")
    }

    @Test
    fun countdownClosesTheScreenUnlessItIsGone() {
        // canclose 1 with remain 2 closes the screen on its own once about 2 seconds pass, well
        // within the 5000 ms wait.
        store("""{"action":"","canclose":1,"remain":2,"strict":1}""")
        val gone = Robolectric.buildActivity(LoadingActivity::class.java).setup()
        // This instance is destroyed before its countdown ends, and must still not be finished
        // afterwards.
        gone.pause().stop().destroy()
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        TestSupport.waitUntil(5000) { activity.isFinishing }
        assertFalse(gone.get().isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun showsThePictureOfTheAdItIsGiven() {
        // The picture is written where the screen looks for loopId 7: the ads_ prefix plus the id.
        // NATIVE graphics decode it with its real 32-pixel width.
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "blackhole/ads_7")
        picture.parentFile!!.mkdirs()
        picture.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), LoadingActivity::class.java).putExtra("loopId", "7")
        val activity = Robolectric.buildActivity(LoadingActivity::class.java, intent).setup().get()
        assertEquals(32, activity.findViewById<ImageView>(R.id.loading)!!.drawable.intrinsicWidth)
    }

    @Test
    fun tapOpensTheAction() {
        // canclose 0 turns the automatic close off, and remain 2 sets the countdown the close
        // control waits for.
        store("""{"action":"https://www.example.com/ad","canclose":0,"remain":2,"strict":1}""")
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.loading)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.example.com/ad", started.dataString)
        // Without the auto close the close control does nothing while time remains, then closes.
        val close = activity.findViewById<android.widget.TextView>(R.id.loadingClose)!!
        close.performClick()
        assertFalse(activity.isFinishing)
        // The text with a leading space marks the end of the countdown. Only then does the close
        // control finish the screen.
        TestSupport.waitUntil(5000) { close.text.toString() == " 关闭" }
        assertFalse(activity.isFinishing)
        close.performClick()
        assertTrue(activity.isFinishing)
    }
}
