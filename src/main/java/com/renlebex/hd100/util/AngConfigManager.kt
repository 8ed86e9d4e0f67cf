package com.renlebex.hd100.util

import com.renlebex.hd100.AngApplication

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import standin.tunnel.TunnelCore

/**
 * The tunnel's configs: imported vmess:// links, subscriptions and custom JSON configs, and the
 * selected one, kept as JSON in [app]'s defaultDPreference ("pref_ang_config"); and the run config
 * for the tunnel core, built with the routing mode ("pref_routing_mode": "3" smart, the default,
 * "0" global).
 */
object AngConfigManager {
    /** [VmessBean.configType] of a vmess:// link and of a custom JSON config. */
    const val VMESS = 1
    const val CUSTOM = 2
    /** The subid of the backend's node that [switchNode] keeps, one at a time. */
    const val NODE_SUBID = "node"
    private const val PREF_CONFIG = "pref_ang_config"

    lateinit var app: AngApplication

    /** One config; [source] is the link or JSON it came from, [subid] its subscription ("" none). */
    class VmessBean {
        var guid: String = UUID.randomUUID().toString()
        var configType: Int = VMESS
        var remarks: String = ""
        var address: String = ""
        var port: Int = 0
        var subid: String = ""
        var source: String = ""
        var testResult: String = ""
    }

    /** A subscription: the URL whose base64 body lists links, and the subid its configs carry. */
    class SubItem {
        var id: String = ""
        var url: String = ""
    }

    /** The configs in import order, the guid of the selected one, the subscriptions. */
    class AngConfig {
        var vmess: ArrayList<VmessBean> = ArrayList()
        var selected: String = ""
        var subItem: ArrayList<SubItem> = ArrayList()
    }

    var configs: AngConfig = AngConfig()

    /** Called by AngApplication.onCreate: keeps [app] and loads the stored configs. */
    fun inject(app: AngApplication) {
        this.app = app
        configs = AngConfig()
        val stored = app.defaultDPreference.getPrefString(PREF_CONFIG, "")
        if (stored == "") {
            return
        }
        val json = JSONObject(stored)
        val list = json.getJSONArray("vmess")
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val bean = parse(item.getString("source")) ?: continue
            bean.guid = item.getString("guid")
            bean.subid = item.getString("subid")
            configs.vmess.add(bean)
        }
        configs.selected = json.getString("selected")
        val subs = json.getJSONArray("subItem")
        for (i in 0 until subs.length()) {
            val sub = SubItem()
            sub.id = subs.getJSONObject(i).getString("id")
            sub.url = subs.getJSONObject(i).getString("url")
            configs.subItem.add(sub)
        }
    }

    /**
     * Imports one vmess:// link into subscription [subid] ("" for none), or keeps an http(s) URL
     * as a subscription (fetched by MainActivity.importConfigViaSub). 0 done, -1 refused.
     * The first config imported while none is selected becomes the selected one.
     */
    fun importConfig(server: String?, subid: String): Int {
        val text = server?.trim() ?: return -1
        if (text.startsWith("http://") || text.startsWith("https://")) {
            if (configs.subItem.none { it.url == text }) {
                val sub = SubItem()
                sub.id = UUID.randomUUID().toString()
                sub.url = text
                configs.subItem.add(sub)
                storeConfig()
            }
            return 0
        }
        if (!text.startsWith("vmess://")) {
            return -1
        }
        val bean = parse(text) ?: return -1
        add(bean, subid)
        return 0
    }

    /**
     * Imports each line of [servers] as [importConfig] does; a subscription's body ([subid] not "")
     * replaces that subscription's earlier configs. Returns how many lines were taken.
     */
    fun importBatchConfig(servers: String?, subid: String): Int {
        if (subid != "") {
            configs.vmess.removeAll { it.subid == subid }
            storeConfig()
        }
        return servers?.lines()?.count { it.isNotBlank() && importConfig(it, subid) == 0 } ?: 0
    }

    /** Imports a custom JSON config (it needs an "outbounds" entry). 0 done, -1 refused. */
    fun importCustomizeConfig(server: String?): Int {
        val bean = parse(server?.trim() ?: "") ?: return -1
        if (bean.configType != CUSTOM) {
            return -1
        }
        add(bean, "")
        return 0
    }

    /**
     * Imports the backend's node (a vmess:// link or a JSON config) in place of the previous one
     * and selects it; false if it is refused. A running tunnel takes it on the next
     * V2RayVpnService.start.
     */
    fun switchNode(node: String): Boolean {
        val bean = parse(node.trim()) ?: return false
        configs.vmess.removeAll { it.subid == NODE_SUBID }
        add(bean, NODE_SUBID)
        configs.selected = bean.guid
        storeConfig()
        return true
    }

    /** The selected config, or null when there is none. */
    fun currConfig(): VmessBean? {
        return configs.vmess.firstOrNull { it.guid == configs.selected }
    }

    /** The selected config's name ("" when none), which the backend knows the node by. */
    fun currConfigName(): String {
        return currConfig()?.remarks ?: ""
    }

    /** Whether the tunnel core runs. */
    fun isRunning(): Boolean {
        return TunnelCore.isRunning
    }

    /**
     * The run config of the selected config as the tunnel core takes it (null when none is
     * selected): a custom config as it was imported; a vmess link as a socks inbound on
     * 127.0.0.1:10808, the vmess outbound and routing by pref_routing_mode ("3" smart: private,
     * mainland domains and IPs go direct; "0" global: only private IPs go direct).
     */
    fun getV2rayConfig(): String? {
        val bean = currConfig() ?: return null
        if (bean.configType == CUSTOM) {
            return bean.source
        }
        val link = JSONObject(Utils.decode(bean.source.substring(8)))
        val rules = JSONArray().put(directRule("ip", "geoip:private"))
        if (app.defaultDPreference.getPrefString("pref_routing_mode", "3") == "3") {
            rules.put(directRule("domain", "geosite:cn")).put(directRule("ip", "geoip:cn"))
        }
        val inbound = JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", 10808)
            .put("protocol", "socks").put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))
        val outbounds = JSONArray().put(vmessOutbound(link))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject()))
        return JSONObject().put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
            .toString()
    }

    private fun directRule(key: String, value: String): JSONObject {
        return JSONObject().put("type", "field").put(key, JSONArray().put(value)).put("outboundTag", "direct")
    }

    private fun vmessOutbound(link: JSONObject): JSONObject {
        val net = link.optString("net").ifEmpty { "tcp" }
        val type = link.optString("type").ifEmpty { "none" }
        val host = link.optString("host")
        val path = link.optString("path")
        val stream = JSONObject().put("network", net)
        when (net) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", path).put("headers", JSONObject().put("Host", host)))
            "h2" -> stream.put("httpSettings", JSONObject().put("host", JSONArray().put(host)).put("path", path))
            "kcp" -> stream.put("kcpSettings", JSONObject().put("header", JSONObject().put("type", type)))
            "tcp" -> if (type == "http") {
                val request = JSONObject().put("path", JSONArray().put(path.ifEmpty { "/" }))
                    .put("headers", JSONObject().put("Host", JSONArray().put(host)))
                stream.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", "http").put("request", request)))
            }
        }
        if (link.optString("tls") == "tls") {
            stream.put("security", "tls").put("tlsSettings", JSONObject().put("serverName", host.ifEmpty { link.optString("add") }))
        }
        val user = JSONObject().put("id", link.optString("id")).put("alterId", link.optString("aid").toIntOrNull() ?: 0)
            .put("security", link.optString("scy").ifEmpty { "auto" })
        val server = JSONObject().put("address", link.optString("add")).put("port", link.optString("port").toInt())
            .put("users", JSONArray().put(user))
        return JSONObject().put("tag", "proxy").put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server))).put("streamSettings", stream)
    }

    /** A vmess:// link (it needs add, port and id) or a JSON config (it needs an outbound) as a config. */
    private fun parse(text: String): VmessBean? {
        val bean = VmessBean()
        bean.source = text
        try {
            if (text.startsWith("vmess://")) {
                val link = JSONObject(Utils.decode(text.substring(8)))
                bean.address = link.optString("add")
                bean.port = link.optString("port").toIntOrNull() ?: 0
                bean.remarks = link.optString("ps").ifEmpty { bean.address }
                if (bean.address == "" || bean.port !in 1..65535 || link.optString("id") == "") {
                    return null
                }
            } else {
                val json = JSONObject(text)
                val settings = json.getJSONArray("outbounds").getJSONObject(0).optJSONObject("settings")
                val server = (settings?.optJSONArray("vnext") ?: settings?.optJSONArray("servers"))?.optJSONObject(0)
                bean.configType = CUSTOM
                bean.remarks = json.optString("remarks").ifEmpty { "自定义配置" }
                bean.address = server?.optString("address") ?: ""
                bean.port = server?.optInt("port") ?: 0
            }
        } catch (e: JSONException) {
            return null
        }
        return bean
    }

    private fun add(bean: VmessBean, subid: String) {
        bean.subid = subid
        configs.vmess.add(bean)
        if (currConfig() == null) {
            configs.selected = bean.guid
        }
        storeConfig()
    }

    private fun storeConfig() {
        val list = JSONArray()
        for (bean in configs.vmess) {
            list.put(JSONObject().put("guid", bean.guid).put("subid", bean.subid).put("source", bean.source))
        }
        val subs = JSONArray()
        for (sub in configs.subItem) {
            subs.put(JSONObject().put("id", sub.id).put("url", sub.url))
        }
        val json = JSONObject().put("vmess", list).put("selected", configs.selected).put("subItem", subs)
        app.defaultDPreference.setPrefString(PREF_CONFIG, json.toString())
    }
}
