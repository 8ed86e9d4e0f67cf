/*
 * Exercises AngConfigManager, Utils and V2RayVpnService without the UI: importing vmess links,
 * subscriptions and custom JSON, refusing bad input, building the run config for each routing
 * mode, and the service starting and stopping the tunnel. Imported configs live in
 * AngConfigManager, so tests import what they need and read the results back from configs and
 * getV2rayConfig. The service reports its state in ACTION_ACTIVITY broadcasts, and states collects
 * their "key" extras in order, so the service tests compare the whole sequence.
 */
package com.renlebex.hd100.util

import android.app.Activity
import android.content.Intent
import android.util.Base64

import com.renlebex.hd100.AngApplication
import com.renlebex.hd100.service.V2RayVpnService
import com.renlebex.hd100.ui.ScannerActivity

import java.net.ServerSocket

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import standin.camera.Camera

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = RuntimeEnvironment.getApplication() as AngApplication

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * net picks the transport; every link uses path /ws and tls, which
     * runConfigFollowsTheRoutingMode checks in the stream settings.
     */
    private fun vmess(name: String, net: String = "tcp") =
        "vmess://" + b64("""{"v":"2","ps":"$name","add":"$name.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"$net","type":"none","host":"","path":"/ws","tls":"tls"}""")

    /**
     * Reads the "key" extra of each ACTION_ACTIVITY broadcast in send order, with 0 when the extra
     * is missing.
     */
    private fun states(): List<Int> = shadowOf(app).broadcastIntents
        .filter { it.action == V2RayVpnService.ACTION_ACTIVITY }.map { it.getIntExtra("key", 0) }

    @Test
    fun importsLinkAndSubscriptionAndKeepsThem() {
        // importConfig returns 0 on success, and the first import becomes the current config.
        assertEquals(0, AngConfigManager.importConfig(vmess("hk1"), ""))
        assertEquals("hk1", AngConfigManager.currConfigName())

        // An https address is kept as a subscription, and its id is passed to the batch import.
        AngConfigManager.importConfig("https://sub.example/list", "")
        val sub = AngConfigManager.configs.subItem.single()
        val body = b64(vmess("jp1") + "\n" + vmess("jp2") + "\n")
        // The body is base64 of two links with a trailing newline; the decoded batch imports 2.
        assertEquals(2, AngConfigManager.importBatchConfig(Utils.decode(body), sub.id))
        // an update of the subscription replaces its configs
        assertEquals(2, AngConfigManager.importBatchConfig(Utils.decode(body), sub.id))
        assertEquals(listOf("hk1", "jp1", "jp2"), AngConfigManager.configs.vmess.map { it.remarks })

        // After inject(app) the current config, the subscription URL and all three configs must be
        // unchanged.
        AngConfigManager.inject(app)
        assertEquals("hk1", AngConfigManager.currConfigName())
        assertEquals("https://sub.example/list", AngConfigManager.configs.subItem.single().url)
        assertEquals(3, AngConfigManager.configs.vmess.size)
    }

    @Test
    fun refusesBadLinks() {
        // An unknown scheme, a payload that is not base64, a link with no id, and a link with port
        // 0 must each be refused.
        val bad = listOf("ss://abc", "vmess://not-base64!", "vmess://" + b64("""{"add":"a.example","port":"443"}"""),
            "vmess://" + b64("""{"add":"a.example","port":"0","id":"x"}"""))
        for (link in bad) {
            assertEquals(link, -1, AngConfigManager.importConfig(link, ""))
        }
        // Custom JSON with no outbounds, or a vmess link passed as custom JSON, is refused with
        // -1.
        assertEquals(-1, AngConfigManager.importCustomizeConfig("""{"inbounds":[]}"""))
        assertEquals(-1, AngConfigManager.importCustomizeConfig(vmess("hk1")))
        assertFalse(AngConfigManager.switchNode("garbage"))
        // A batch of only bad links imports none, and with no configs getV2rayConfig returns null.
        assertEquals(0, AngConfigManager.importBatchConfig(bad.joinToString("\n"), ""))
        assertEquals(0, AngConfigManager.configs.vmess.size)
        assertEquals(null, AngConfigManager.getV2rayConfig())
    }

    @Test
    fun switchNodeReplacesTheBackendNodeAndSelectsIt() {
        AngConfigManager.importConfig(vmess("own"), "")
        // switchNode adds the node and selects it, keeping the user's own config.
        assertTrue(AngConfigManager.switchNode(vmess("n1")))
        val custom = """{"remarks":"n2","outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"n2.example","port":8443}]}}]}"""
        assertTrue(AngConfigManager.switchNode(custom))
        // The second switch replaced the first switched node, so only own and n2 remain.
        assertEquals(listOf("own", "n2"), AngConfigManager.configs.vmess.map { it.remarks })
        assertEquals("n2.example", AngConfigManager.configs.vmess[1].address)
        assertEquals(8443, AngConfigManager.configs.vmess[1].port)
        // A custom node's JSON becomes the run config unchanged.
        assertEquals(custom, AngConfigManager.getV2rayConfig())
    }

    @Test
    fun runConfigFollowsTheRoutingMode() {
        AngConfigManager.importConfig(vmess("hk1", "ws"), "")
        // Sets the routing mode preference, then parses the run config and checks that the proxy
        // outbound keeps the link's address, ws path and tls before returning the routing rules.
        fun rules(mode: String): String {
            AngConfigManager.app.defaultDPreference.setPrefString("pref_routing_mode", mode)
            val config = JSONObject(AngConfigManager.getV2rayConfig()!!)
            val proxy = config.getJSONArray("outbounds").getJSONObject(0)
            assertEquals("hk1.example", proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
            val stream = proxy.getJSONObject("streamSettings")
            assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
            assertEquals("tls", stream.getString("security"))
            return config.getJSONObject("routing").getJSONArray("rules").toString()
        }
        // Mode "3" must route the cn site and ip lists and private ranges; mode "0" drops the cn
        // rules.
        val smart = rules("3")
        assertTrue(smart.contains("geosite:cn") && smart.contains("geoip:cn") && smart.contains("geoip:private"))
        val global = rules("0")
        assertFalse(global.contains("geosite:cn") || global.contains("geoip:cn"))
    }

    @Test
    fun serviceStartsAndStopsTheTunnel() {
        AngConfigManager.importConfig(vmess("hk1"), "")
        val controller = Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
        // Starting with a config sends one state broadcast, and the tunnel runs with the config
        // name as the notification text.
        assertEquals(listOf(31), states())
        assertTrue(AngConfigManager.isRunning())
        assertEquals("hk1", shadowOf(controller.get()).lastForegroundNotification.extras.getString("android.text"))

        // A second start with the "query" extra asks for the state, then destroy stops the tunnel;
        // each adds one broadcast.
        controller.withIntent(Intent().putExtra("query", true)).startCommand(0, 2)
        controller.destroy()
        assertEquals(listOf(31, 11, 41), states())
        assertFalse(AngConfigManager.isRunning())
    }

    @Test
    fun serviceFailsWithoutAUsableConfig() {
        Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
        // The first start has no config at all; the second has an outbound with no settings, and
        // both must send the same failure state without running.
        AngConfigManager.importCustomizeConfig("""{"outbounds":[{"tag":"none"}]}""")
        Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
        assertEquals(listOf(32, 32), states())
        assertFalse(AngConfigManager.isRunning())
    }

    @Test
    fun tcpingTimesAConnectOrSaysItFailed() {
        ServerSocket(0).use { server ->
            assertTrue(Utils.tcping("127.0.0.1", server.localPort).matches(Regex("\\d+ms")))
            val closed = server.localPort
            server.close()
            // After close nothing listens on the port, so tcping returns "连接失败".
            assertEquals("连接失败", Utils.tcping("127.0.0.1", closed))
        }
    }

    @Test
    fun scannerReturnsTheQrCodeText() {
        // The scanner finishes with RESULT_OK and the text it read in the SCAN_RESULT extra.
        Camera.show(vmess("qr"))
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals(vmess("qr"), shadowOf(scanner).resultIntent.getStringExtra("SCAN_RESULT"))
    }
}
