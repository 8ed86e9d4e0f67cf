/*
 * Drives the main screen under Robolectric against the backend that TestSupport starts, covering
 * start-up, the notice and update prompts, the services grid, connecting and disconnecting the
 * tunnel service, proxy mode and config imports. setUp starts a fresh backend for each test.
 * tearDown destroys any screen left in controller and stops the tunnel, because both live in
 * process-wide state the next test would otherwise inherit. start builds the screen with the three
 * start-up keys reset, and started also waits until the node load has finished and the node line
 * shows. shown, click and choose read and act on the view tree the way a user would, then call
 * TestSupport.waitUntil before the test goes on.
 */
package com.renlebex.hd100.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.Window
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.AngApplication
import com.renlebex.hd100.R
import com.renlebex.hd100.TestSupport
import com.renlebex.hd100.isNeedShowNotice
import com.renlebex.hd100.service.V2RayVpnService
import com.renlebex.hd100.util.AngConfigManager

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

import org.json.JSONObject

import standin.backend.Backend
import standin.camera.Camera
import standin.tunnel.TunnelCore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application cast to AngApplication; the tests use it as the Context for the key store,
     * the clipboard and the shadow lookups.
     */
    private val app = RuntimeEnvironment.getApplication() as AngApplication
    /**
     * Set in setUp before each test; tests that change what the backend answers (notice action,
     * latest version, grid items, devices) do so through it before the screen loads.
     */
    private lateinit var backend: Backend
    /**
     * Holds the screen built by start or by a test, so tearDown can take it down; a test that
     * destroys the screen itself sets this to null so it is not destroyed twice.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        backend = TestSupport.startBackend()
        // Keeps the notice from popping up during ordinary tests; noticeIsShownAndClosed turns it
        // on itself.
        isNeedShowNotice = false
    }

    @After
    fun tearDown() {
        // Does nothing when no screen was built or a test already cleared controller.
        controller?.pause()?.stop()?.destroy()
        TunnelCore.stop()
        // isRunningMain is top-level state shared by every test in the process, so it is reset
        // here.
        isRunningMain = false
    }

    /** The main screen as the splash opens it, with the start-up flags it leaves. */
    private fun start(intent: Intent? = null): MainActivity {
        // The keys are reset to "0" so the main screen runs its own start-up loads; after the
        // splash they read "1", and the tests then see "2" once a load is done or "-1" when the
        // info call fails.
        for (key in listOf("init_info", "init_update", "init_node")) CommUrlApi.setLocalKV(app, key, "0")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // the screen asks the service whether the tunnel runs; the service answers 11 or 12
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return controller!!.get()
    }

    private fun started(): MainActivity {
        val activity = start()
        // Waiting for both the key and the node name lets later steps begin from a fully loaded
        // screen.
        TestSupport.waitUntil { CommUrlApi.getLocalKV(app, "init_node") == "2" && shown(activity).contains("香港") }
        return activity
    }

    private fun shown(activity: Activity): List<String> =
        activity.allViews().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** Clicks the top-most shown view with this text or description. */
    private fun click(activity: Activity, label: String) {
        // Views later in depth-first order are drawn over earlier siblings, so last picks the
        // top-most match; last throws NoSuchElementException when nothing shown matches, which
        // fails the test.
        activity.allViews().last {
            it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label)
        }.performClick()
        // The condition is already true, so any effect here comes from what waitUntil does before
        // its first check.
        TestSupport.waitUntil { true }
    }

    /** Chooses the item [id] of the options menu that the screen created. */
    private fun choose(activity: Activity, id: Int) {
        // performPanelIdentifierAction returns false when the item is missing or not handled, so a
        // missing menu item fails here instead of silently doing nothing.
        assertTrue(activity.window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0))
        TestSupport.waitUntil { true }
    }

    /**
     * NO_WRAP keeps the encoding on one line, so a single link or subscription entry has no line
     * break inside it.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * Builds a vmess link with remarks name and address name.example on port 443, so a test can
     * find the imported config by its remarks.
     */
    private fun vmess(name: String) =
        "vmess://" + b64("""{"v":"2","ps":"$name","add":"$name.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp","type":"none","host":"","path":"","tls":""}""")

    private fun clip(text: String?) {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Null clears the clipboard, which is how the empty-clipboard import is set up.
        if (text == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    }

    @Test
    fun freshInstallReachesTheMainScreen() {
        // The splash is not kept in controller, so tearDown only destroys the main screen built
        // from its intent.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // the splash runs info, update and node, then opens the main screen
        TestSupport.waitUntil { shadowOf(splash.get()).peekNextStartedActivity() != null }
        assertEquals(listOf("1", "1", "1"), listOf("init_info", "init_update", "init_node").map { CommUrlApi.getLocalKV(app, it) })
        // The main screen is built from the very intent the splash started, so it gets the same
        // extras a real launch would.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        val activity = controller!!.get()
        TestSupport.waitUntil { shown(activity).contains("香港") }
        // The first node from the backend becomes the current config.
        assertEquals("香港01", AngConfigManager.currConfigName())
        val texts = shown(activity)
        // a new device has no paid time
        assertTrue(texts.containsAll(listOf("免费剩余时长", "已到期", "未连接", "智能加速", "会员", "我的")))
        // The default loading text must be gone once the info has loaded.
        assertFalse(texts.contains("数据载入中..."))
        // Checks that the loading box shows the given text together with a spinning rotation, then
        // hides it again.
        activity.showLoading("配置信息加载中..")
        activity.assertLoadingShows("配置信息加载中..")
        activity.hideLoading()

        // "更多服务" opens the services panel, which must list "常见问题"; "我的" must start UserActivity.
        click(activity, "更多服务")
        assertTrue(shown(activity).contains("常见问题"))
        click(activity, "我的")
        assertEquals(UserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedInfoCallAsksToRetry() {
        // Binding port 0 gets a free port from the system; closing it at once leaves an address
        // nothing listens on, so the info call is refused.
        val dead = ServerSocket(0).use { it.localPort }
        CommUrlApi.setLocalKV(app, "api_domain", "http://127.0.0.1:$dead")
        val activity = start()
        TestSupport.waitUntil { shown(activity).contains("配置信息加载失败，请检查网络后重试") }
        assertEquals("-1", CommUrlApi.getLocalKV(app, "init_info"))

        // The working address is restored before the retry, so only the second attempt can
        // succeed.
        CommUrlApi.setLocalKV(app, "api_domain", backend.base)
        click(activity, "重试")
        TestSupport.waitUntil { shown(activity).contains("香港") }
        assertEquals("2", CommUrlApi.getLocalKV(app, "init_info"))
    }

    @Test
    fun updateDownloadFromAnAddressThatFailsGivesUp() {
        val dead = ServerSocket(0).use { it.localPort }
        val down = MainActivity.HttpDownloader()
        val dir = app.cacheDir.toString() + "/blackhole/"
        // A refused connection and a relative address with no scheme must both return
        // DOWNLOADFAIL; the empty lambda is passed as the download's callback.
        assertEquals(down.DOWNLOADFAIL, down.download("http://127.0.0.1:$dead/update.apk", dir, "update.apk") {})
        assertEquals(down.DOWNLOADFAIL, down.download("update.apk", dir, "update.apk") {})
    }

    @Test
    fun noticeIsShownAndClosed() {
        // Set before the screen loads, so the notice the backend sends carries this link.
        backend.noticeAction = "https://notice.example/1"
        val activity = started()
        // started leaves the flag off, so it is turned on here just before NoticeTask runs against
        // this screen.
        isNeedShowNotice = true
        AngApplication.NoticeTask().execute(activity)
        TestSupport.waitUntil { shown(activity).contains(backend.noticeMessage) }

        click(activity, "查看详情")
        // "查看详情" starts an activity whose data is the notice's action address.
        assertEquals(Uri.parse("https://notice.example/1"), shadowOf(activity).nextStartedActivity.data)
        click(activity, "关闭")
        assertFalse(shown(activity).contains(backend.noticeMessage))
        // Closing the notice also clears the flag.
        assertFalse(isNeedShowNotice)
    }

    @Test
    fun updateLaterGoesOnToTheNode() {
        // With this version the backend makes the screen show the update prompt once the node load
        // ends, which the next wait checks for.
        backend.latestVersion = "9.0"
        val activity = start()
        TestSupport.waitUntil { CommUrlApi.getLocalKV(app, "init_node") == "2" && shown(activity).contains("发现新版本 9.0") }
        // the line is shown only once the prompt is answered
        assertFalse(shown(activity).contains("香港"))

        // Answering "以后再说" removes the prompt and lets the node line show.
        click(activity, "以后再说")
        assertFalse(shown(activity).contains("发现新版本 9.0"))
        assertTrue(shown(activity).contains("香港"))
    }

    @Test
    fun gridItemOpensItsLink() {
        val activity = started()
        click(activity, "更多服务")
        // single fails when the screen holds no grid or more than one.
        val grid = activity.allViews().filterIsInstance<GridView>().single()
        // Item 0 is the backend's first grid entry; a view from the adapter is passed, as a real
        // tap would pass one.
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        // The entry's link is resolved against the backend's base address: base + "/faqpage".
        assertEquals(backend.base + "/faqpage", next.getStringExtra("url"))

        // Reopening the panel and pressing back must hide the grid again.
        click(activity, "更多服务")
        activity.onBackPressed()
        assertFalse(grid.isShown)
    }

    /**
     * Native graphics mode decodes the fetched icon into a real bitmap, so its intrinsic width
     * reflects the image rather than a placeholder size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gridItemDrawsItsFetchedIcon() {
        // Adds a second grid entry whose icon is fetched from the backend's /img address.
        backend.gridItems.add(JSONObject().put("id", "2").put("name", "在线客服").put("icon", backend.base + "/img").put("action", "").put("schema", "").put("inapp", 0))
        val activity = started()
        click(activity, "更多服务")
        // The icon is cached under grid/icon_ plus the entry's id, here grid/icon_2 in the cache
        // directory, once the fetch ends.
        TestSupport.waitUntil { File(app.cacheDir, "grid/icon_2").exists() }
        val grid = activity.allViews().filterIsInstance<GridView>().single()
        // Row 1 is the added entry, after the backend's own entry at row 0.
        val icon = grid.adapter.getView(1, null, grid).allViews().filterIsInstance<ImageView>().single()
        assertNotNull(icon.drawable)
        assertEquals(64, icon.drawable.intrinsicWidth)
    }

    @Test
    fun paidTimeShowsWithinATickAndStaysConnected() {
        // With a null prepare result, VpnService.prepare reports the VPN permission as already
        // granted, so connecting needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
        val activity = started()
        assertTrue(shown(activity).contains("已到期"))
        // the device gains paid time; the refreshed info shows on the next tick
        val device = backend.devices[CommUrlApi.getUniqueId(app)]!!
        device.level = 1
        // Three days less half an hour: 3 * 86400 - 1800 = 257400 seconds from now, which is 2
        // days 23:30, so the countdown begins with "2天 23:" for the next half hour.
        device.endtime = (System.currentTimeMillis() / 1000).toInt() + 3 * 86400 - 1800
        // Stores the changed device info the way the app does, so the screen's next refresh reads
        // the new level and end time.
        storeDeviceInfo()
        TestSupport.waitUntil(2500) { shown(activity).any { it.startsWith("2天 23:") } }
        assertTrue(shown(activity).contains("VIP剩余时长"))

        click(activity, "连接")
        val started = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component!!.className)
        // The recorded start intent is run here, because Robolectric does not start services on
        // its own.
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)
        TestSupport.waitUntil { shown(activity).contains("已连接") }
        // Waits three seconds of wall time to check that the connection lasts past later ticks.
        val later = System.currentTimeMillis() + 3000
        TestSupport.waitUntil { System.currentTimeMillis() > later }
        // The screen must still count as running, with no request to stop the service.
        assertTrue(activity.isRunning)
        assertNull(shadowOf(app).nextStoppedService)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The foreground notification must report the network state text.
        assertEquals("网络正常", notifications.getNotification(V2RayVpnService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT))

        click(activity, "连接")
        // Choosing "断开" must send a stop to V2RayVpnService.
        click(activity, "断开")
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // stopService is only recorded, so the service is destroyed here to let the screen see the
        // disconnect.
        service.destroy()
        TestSupport.waitUntil { shown(activity).contains("未连接") }
        assertFalse(activity.isRunning)
    }

    @Test
    fun expiredAccountGetsTheExpiredDialog() {
        val activity = started()
        // An expired account gets the expired dialog and no service start.
        click(activity, "连接")
        assertTrue(shown(activity).contains("您的加速时长已用完，分享好友可获得更多时长，今日还可免费领取加速时长"))
        assertNull(shadowOf(app).nextStartedService)
        click(activity, "分享有优惠")
        assertEquals(ShareActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // once the day's reward is taken, sharing or a VIP plan
        CommUrlApi.setLocalKV(app, "last_video_reward", CommUrlApi.getToday())
        click(activity, "连接")
        click(activity, "会员计划")
        assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Neither dialog button starts the service.
        assertNull(shadowOf(app).nextStartedService)
        // a dialog left showing goes with the screen
        click(activity, "连接")
        // alertViews holds the dialog still showing; destroying the screen must empty it.
        assertFalse(AngApplication.application.alertViews.isEmpty())
        controller!!.pause().stop().destroy()
        // Cleared so tearDown does not destroy the screen a second time.
        controller = null
        assertTrue(AngApplication.application.alertViews.isEmpty())
    }

    @Test
    fun proxyModeChoiceReachesTheRunConfig() {
        val activity = started()
        click(activity, "智能加速")
        click(activity, "全局加速")
        // Global mode drops the geoip:cn rule from the run config; switching back to smart mode
        // must restore it.
        assertFalse(AngConfigManager.getV2rayConfig()!!.contains("geoip:cn"))

        click(activity, "全局加速")
        click(activity, "智能加速")
        assertTrue(AngConfigManager.getV2rayConfig()!!.contains("geoip:cn"))
    }

    @Test
    fun importsThroughTheOptionsMenu() {
        val activity = started()
        // Kept to check that an empty clipboard adds no config.
        val count = AngConfigManager.configs.vmess.size
        clip(null)
        choose(activity, R.id.import_clipboard)
        assertEquals("剪贴板为空", ShadowToast.getTextOfLatestToast())
        assertEquals(count, AngConfigManager.configs.vmess.size)

        clip(vmess("hk2"))
        choose(activity, R.id.import_clipboard)
        assertTrue(AngConfigManager.configs.vmess.any { it.remarks == "hk2" })

        // With the camera permission granted, the QR import can go straight to the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Camera.show(vmess("qr1"))
        choose(activity, R.id.import_qrcode)
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is built from the intent the screen started for a result, and its result is
        // handed back to the screen as an activity result.
        val scanner = shadowOf(Robolectric.buildActivity(ScannerActivity::class.java, scan.intent).setup().get())
        shadowOf(activity).receiveResult(scan.intent, scanner.resultCode, scanner.resultIntent)
        assertTrue(AngConfigManager.configs.vmess.any { it.remarks == "qr1" })

        // Port 0 lets the system pick a free port for the subscription server.
        val sub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        sub.createContext("/sub") { ex ->
            val body = b64(vmess("jp1") + "\n" + vmess("jp2")).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        sub.start()
        try {
            clip("http://127.0.0.1:${sub.address.port}/sub")
            // Importing the URL from the clipboard adds a subscription; sub_update then fetches it
            // and imports both links.
            choose(activity, R.id.import_clipboard)
            choose(activity, R.id.sub_update)
            TestSupport.waitUntil { AngConfigManager.configs.vmess.count { it.remarks.startsWith("jp") } == 2 }
            // The imported configs get their connect times (TcpingTestBlock).
            TestSupport.waitUntil { AngConfigManager.configs.vmess.filter { it.remarks.startsWith("jp") }.all { it.testResult != "" } }
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running for later
            // tests.
            sub.stop(0)
        }

        val file = Uri.parse("content://files/custom.json")
        // Registers content for the uri, so the screen can read the picked file through the
        // content resolver.
        shadowOf(app.contentResolver).registerInputStream(file,
            ByteArrayInputStream("""{"remarks":"own","outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"own.example","port":443}]}}]}""".toByteArray()))
        choose(activity, R.id.import_local)
        // The local import starts a file picker; its result carries the file's uri as data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(file))
        // The custom JSON's remarks and first vnext address become the config's remarks and
        // address.
        assertTrue(AngConfigManager.configs.vmess.any { it.remarks == "own" && it.address == "own.example" })
    }
}
