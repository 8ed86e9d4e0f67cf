/*
 * Tests the login screen's input checks, made before any request, and the loading box shown while
 * a login request is pending. The checks run in a fixed order: empty account, account length (6 to
 * 30 characters), empty password, then password length. Each failing check shows its message and
 * stops there. The last test reads the forgot-password address stored with the device info.
 */
package com.renlebex.hd100.ui

import android.widget.EditText
import com.renlebex.hd100.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Registering, logging in and the server's refusal run through this screen in CommUrlApiTest.
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun emptyOrShortAccountAndPasswordRefusedBeforeAnyRequest() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The screen's first two EditTexts are the account and password fields, in that order.
        val (account, passwd) = login.allViews().filterIsInstance<EditText>()
        login.press("登     录")
        assertTrue(login.texts().contains("账号不能为空"))
        // "abc" has 3 characters, under the 6-character minimum.
        account.setText("abc")
        login.press("注册并登录")
        assertTrue(login.texts().contains("账号格式错误，账号须为6-30个字符"))
        account.setText("tester01")
        login.press("登     录")
        assertTrue(login.texts().contains("密码不能为空"))
        // A 5-character password is one short of the minimum.
        passwd.setText("12345")
        login.press("注册并登录")
        assertTrue(login.texts().contains("密码格式错误，密码须为6-30个字符"))
        // No loading text and no stored account_default show that no request was ever made.
        assertFalse(login.texts().contains("登录中.."))
        assertEquals("", kv("account_default"))
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginShowsItsLoadingBoxUntilTheServerAnswers() {
        // No account is registered on this fresh backend, so the login ends with the server's
        // refusal. Until then the loading box shows "登录中..".
        TestSupport.startBackend()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val (account, passwd) = login.allViews().filterIsInstance<EditText>()
        account.setText("tester01")
        passwd.setText("secret1")
        login.press("登     录")
        login.assertLoadingShows("登录中..")
        TestSupport.waitUntil { login.texts().contains("账号或密码错误") }
    }

    @Test
    fun forgotPasswordOpensTheStoredPage() {
        TestSupport.startBackend()
        // storeDeviceInfo fills api_forgot from the backend's answer, which is why the address
        // ends in /forgot.
        storeDeviceInfo()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.press("忘记密码?")
        val web = shadowOf(login).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(kv("api_forgot"), web.getStringExtra("url"))
        assertTrue(kv("api_forgot").endsWith("/forgot"))
    }
}
