/*
 * Checks the account screen for a logged-in VIP, after a logout, and for a device that is not
 * logged in. open waits until a text starting with the expected expiry label appears, so the
 * account info has loaded before any check. The shown helper judges a label by its own visibility
 * flag, which tells whether the screen chose to show the login or the logout control.
 */
package com.renlebex.hd100.ui

import android.content.Intent
import android.view.View
import android.widget.ListView
import com.renlebex.hd100.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {
    private fun open(expiry: String): UserActivity {
        val user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        TestSupport.waitUntil { user.texts().any { it.startsWith(expiry) } }
        return user
    }

    /**
     * Takes the first TextView with exactly this text and throws NoSuchElementException if there
     * is none; only the view's own visibility is checked, not its parents'.
     */
    private fun UserActivity.shown(text: String) = allViews().first { it is android.widget.TextView && it.text.toString() == text }.visibility == View.VISIBLE

    @Test
    fun showsAccountAndVipExpiry() {
        val account = logIn(TestSupport.startBackend())
        account.level = 1
        // An end time 30 days ahead, in seconds.
        account.endtime = (System.currentTimeMillis() / 1000 + 30 * 86400).toInt()
        val user = open("VIP到期: ")
        // endtime is in seconds, and 1000L makes the product a Long, since about 1.7e9 * 1000
        // would overflow an Int.
        assertTrue(user.texts().contains("VIP到期: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(account.endtime * 1000L))))
        assertTrue(user.shown("tester01"))
        assertTrue(user.shown("注销登录"))
        assertFalse(user.shown("注册/登录"))
    }

    @Test
    fun logoutShowsTheDeviceAgain() {
        logIn(TestSupport.startBackend())
        val user = open("免费到期: ")
        // Logging out shows the default loading box until the device's info is back.
        user.press("注销登录")
        user.assertLoadingShows()
        TestSupport.waitUntil { user.shown("注册/登录") }
        assertFalse(CommUrlApi.isLogin(user))
        assertFalse(user.shown("注销登录"))
        user.press("注册/登录")
        assertEquals(LoginActivity::class.java.name, shadowOf(user).nextStartedActivity.component!!.className)
    }

    @Test
    fun linksOpenTheirScreensAndPages() {
        TestSupport.startBackend()
        storeDeviceInfo()
        val user = open("免费到期: ")
        val list = user.allViews().filterIsInstance<ListView>().single()
        // The not-logged-in menu has five rows; each click records the activity it starts.
        assertEquals(5, list.adapter.count)
        val opened = (0 until 5).map {
            // No row view is passed, so the list's click listener must work from the position
            // alone.
            list.performItemClick(null, it, it.toLong())
            shadowOf(user).nextStartedActivity
        }
        assertEquals(listOf(FreeActivity::class.java.name, VipActivity::class.java.name, FaqActivity::class.java.name,
            WebActivity::class.java.name), opened.take(4).map { it.component!!.className })
        assertTrue(kv("api_faq").endsWith("/faq"))
        // The fourth row opens WebActivity with a URL ending in /forgot.
        assertTrue(opened[3].getStringExtra("url")!!.endsWith("/forgot"))
        assertEquals(Intent.ACTION_VIEW, opened[4].action)
        // The fifth row hands the share page with the device's code to a view intent.
        assertTrue(opened[4].dataString!!.contains("/share?c=" + kv("code")))
    }
}
