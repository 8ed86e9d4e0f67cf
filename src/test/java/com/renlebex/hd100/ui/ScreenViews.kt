package com.renlebex.hd100.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Adapter
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend

/** The view and the views under it, depth first, for the screen tests. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

fun Activity.allViews(): List<View> = window.decorView.allViews()

fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.texts(): List<String> = window.decorView.texts()

/** After showLoading: the loading box shows [text] and a spinner that turns for as long as it shows. */
fun Activity.assertLoadingShows(text: String = "数据载入中...") {
    val shown = allViews().filter { it.isShown }
    assertTrue("loading text shown", shown.any { it is TextView && it.text.toString() == text })
    assertTrue("spinner turning", shown.any { it.animation is RotateAnimation && it.animation.repeatCount == Animation.INFINITE })
}

fun Activity.press(text: String) = allViews().filterIsInstance<TextView>().last { it.text.toString() == text }.performClick()

fun kv(key: String): String = CommUrlApi.getLocalKV(RuntimeEnvironment.getApplication(), key)

/** The device's info stored as the app stores it, logged out. */
fun storeDeviceInfo() {
    val app = RuntimeEnvironment.getApplication()
    CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
}

/** Registers [name] on the stand-in and stores its token and info as LoginActivity would; returns its account. */
fun logIn(backend: Backend, name: String = "tester01"): Backend.Holder {
    val app = RuntimeEnvironment.getApplication()
    CommUrlApi.setLocalKV(app, "user_token", JSONObject(CommUrlApi.doRegister(app, name, "", "secret1")).getString("token"))
    CommUrlApi.updateUserInfo(app, CommUrlApi.getUserInfo(app))
    return backend.accounts[name]!!
}

/** An adapter's rows in a list that notes a row added or the rows cleared off the main thread. */
class MainThreadRows<T>(adapter: Adapter) : ArrayList<T>((0 until adapter.count).map { @Suppress("UNCHECKED_CAST") (adapter.getItem(it) as T) }) {
    @Volatile var changedOffMain = false
    private fun note() { if (Looper.myLooper() != Looper.getMainLooper()) changedOffMain = true }
    override fun add(element: T): Boolean { note(); return super.add(element) }
    override fun clear() { note(); super.clear() }
}

/** Comes back to the screen from one it opened with request code 10087, which makes it reload. */
fun Activity.returnFrom10087() {
    startActivityForResult(Intent(this, LoginActivity::class.java), 10087)
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, null)
}
