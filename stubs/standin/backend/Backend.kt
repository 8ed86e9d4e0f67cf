/*
 * Stand-in for the app's backend server (the hosts in ui/CommUrlApiKt.kt, which can't be had):
 * a small HTTP server on 127.0.0.1 (port 0 = a free port), all state in memory. Runs and tests
 * point the app at it by storing `api_domain` = `base`.
 *
 * Protocol. Every request may carry the app's common parameters in its query (or a form body):
 *   platform, ver, deviceid, code, recomm_code, f, and `token` once logged in.
 * "Holder" below is the account of a known token, else the device of `deviceid` (made on first
 * sight with an end time of now, level 0; a first `recomm_code` counts one invitee and one point
 * for the holder of that invite code). Answers are JSON unless said otherwise.
 *   GET  /info        device info: {status:0, endtime, level, level_name, unlimit, code, share_num,
 *                     share_mz, api_* addresses and texts, grid_items, user_links, reload_interval,
 *                     reload_ad, ads_loops, action}
 *   GET  /userinfo    the same for the token's account plus username; unknown token:
 *                     {status:1, msg}
 *   POST /register    username, passwd: {code:0, msg, token, level, level_name, username, endtime,
 *                     code_info:{info}} or {code:1, msg} (empty field, name taken)
 *   POST /login       username, passwd: as /register, or {code:1, msg} (wrong account/password)
 *   GET  /lines       {res:[{cid, cname, open, data:[{id, name, enable, enable_desc}]}]}; a VIP
 *                     line is enabled only for a paid holder, no line without a login
 *   GET  /links       area_id: {code:0, msg, node, area_id, area_name, country_id} and the holder's
 *                     line becomes that one, or {code:1, msg} (no login, not paid, unknown line)
 *   GET  /node        the holder's line, else the first free line: {code:0, node, area_id, ...}
 *   GET  /alive       n: {alive:1} when a line of that name exists, else {alive:0}
 *   GET  /update      {update_need, update_version, update_message, update_action}
 *   GET  /notice      {result, id, action, message}; no action while noticeAction is null
 *   GET  /vips        {result:[{id, apiurl, enable, enable_desc, level, ps:{title, price, ...}}]}
 *   GET  /pay         plan (HTML): records an unpaid order for the token's account; pays nothing
 *   GET  /free        exchange items {result:[{id, apiurl, enable, enable_desc, level, ps:{...}}]}
 *   GET  /exchange    item: {code, msg}; needs a login and the item's points, which it takes and
 *                     records as an order awaiting review; grants no time
 *   GET  /reward      {code, msg}: records today's video reward once per holder; grants no time
 *   GET  /extend      {code, msg}: the free extension, which is never available here
 *   GET  /faq         {data:[{q, a}]}
 *   GET  /faqpage     the same FAQ as an HTML page (the drawer's grid item opens it)
 *   GET  /img         a small PNG picture (a plain square) for an ad's img and a grid item's icon
 *   GET  /tickets     {data:[{id, ordno, time, status, statustxt, rela_money, despt}]}: the token's
 *                     account's orders
 *   GET  /share, /forgot, /apk   HTML pages (invite page, password help) and the update package
 * /info's reload_ad, ads_loops and grid_items come from [reloadAd], [ads] and [gridItems], which
 * a run or test may change (by default: off, no ads, one FAQ item without an icon).
 * Nothing here grants paid time: new holders end now and no answer raises an end time or level.
 * Only test code may mark a holder paid, by setting its fields directly.
 */
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class Backend {
    class Holder(val code: String) {
        var name = ""
        var passwd = ""
        var endtime = (System.currentTimeMillis() / 1000).toInt()
        var level = 0
        var unlimit = 0
        var shareNum = 0
        var points = 0
        var lineId = 0
        var rewardDay = ""
        val orders = ArrayList<JSONObject>()
        fun paid() = level > 0 && endtime > System.currentTimeMillis() / 1000
    }

    class Line(val id: Int, val cid: Int, val cname: String, val open: Int, val name: String, val vip: Boolean)
    class Plan(val id: Int, val title: String, val price: Int, val days: Int)
    class Item(val id: Int, val title: String, val points: Int)

    val devices = HashMap<String, Holder>()
    val accounts = HashMap<String, Holder>()
    val tokens = HashMap<String, Holder>()
    val lines = arrayListOf(
        Line(101, 1, "香港", 1, "香港01", false), Line(102, 1, "香港", 1, "香港VIP", true),
        Line(201, 2, "日本", 0, "日本01", false), Line(202, 2, "日本", 0, "日本VIP", true),
        Line(301, 3, "智能", 2, "智能选路", false))
    val plans = arrayListOf(Plan(1, "月卡", 30, 30), Plan(2, "季卡", 80, 90), Plan(3, "年卡", 288, 365))
    val items = arrayListOf(Item(1, "1天VIP", 5), Item(2, "7天VIP", 18))
    val faq = arrayListOf("如何连接？" to "点击首页按钮即可连接。", "如何开通VIP？" to "在VIP页面选择套餐并支付。")
    var latestVersion = "1.0"
    var noticeId = "1"
    var noticeMessage = "欢迎使用黑洞加速器"
    var noticeAction: String? = ""
    private var serial = 0
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"
    var reloadAd = 0
    /** Milliseconds each answer waits before it is made (0: none), for tests of a screen while it loads. */
    var answerDelayMs = 0L
    /** The ads, {id, img}. */
    val ads = ArrayList<JSONObject>()
    /** The drawer's grid, {id, name, icon, action, schema, inapp}. */
    val gridItems = arrayListOf(JSONObject().put("id", "1").put("name", "常见问题").put("icon", "")
        .put("action", "$base/faqpage").put("schema", "").put("inapp", 1))
    private val picture: ByteArray by lazy {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, 0xE67E22)
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun start(): Backend {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        Thread.sleep(answerDelayMs)
        val q = HashMap<String, String>()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        for (part in ((ex.requestURI.rawQuery ?: "") + "&" + body).split("&")) {
            val kv = part.split("=", limit = 2)
            if (kv[0] != "") q[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val path = ex.requestURI.path
        var type = "application/json; charset=utf-8"
        if (path in listOf("/share", "/forgot", "/pay", "/apk", "/faqpage")) type = "text/html; charset=utf-8"
        if (path == "/img") type = "image/png"
        val bytes = if (path == "/img") picture else synchronized(this) { answer(path, q).toString() }.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun newHolder(): Holder = Holder("HD" + (100000 + ++serial))

    private fun holderOfCode(code: String): Holder? =
        devices.values.firstOrNull { it.code == code } ?: accounts.values.firstOrNull { it.code == code }

    private fun device(q: Map<String, String>): Holder {
        val id = q["deviceid"] ?: ""
        return devices.getOrPut(id) {
            val d = newHolder()
            holderOfCode(q["recomm_code"] ?: "")?.let { it.shareNum++; it.points++ }
            d
        }
    }

    private fun msg(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)

    private fun answer(path: String, q: Map<String, String>): Any {
        val account = tokens[q["token"] ?: ""]
        val who = account ?: device(q)
        return when (path) {
            "/info" -> info(device(q), null)
            "/userinfo" -> if (account == null) JSONObject().put("status", 1).put("msg", "登录已失效，请重新登录") else info(account, account)
            "/register", "/login" -> login(path == "/register", q)
            "/lines" -> linesOf(account)
            "/links" -> {
                val line = lines.firstOrNull { it.id.toString() == q["area_id"] }
                when {
                    account == null -> msg(1, "请先登录后再选择线路")
                    line == null -> msg(1, "线路不存在")
                    line.vip && !account.paid() -> msg(1, "该线路为VIP专属，请先开通VIP")
                    else -> { account.lineId = line.id; node(line) }
                }
            }
            "/node" -> node(lines.firstOrNull { it.id == who.lineId && (!it.vip || who.paid()) } ?: lines.first { !it.vip })
            "/alive" -> JSONObject().put("alive", if (lines.any { it.name == q["n"] }) 1 else 0)
            "/update" -> {
                val need = newer(latestVersion, q["ver"] ?: "")
                JSONObject().put("update_need", if (need) 1 else 0).put("update_version", latestVersion)
                    .put("update_message", "新版本 $latestVersion 已发布").put("update_action", "$base/apk")
            }
            "/notice" -> JSONObject().put("result", "1").put("id", noticeId).put("action", noticeAction).put("message", noticeMessage)
            "/vips" -> JSONObject().put("result", JSONArray(plans.mapIndexed { i, p ->
                JSONObject().put("id", p.id).put("apiurl", "$base/pay?plan=${p.id}").put("enable", 1).put("enable_desc", "").put("level", 1)
                    .put("ps", JSONObject().put("title", p.title).put("price", p.price).put("o_price", p.price * 2).put("isprom", 0)
                        .put("issale", if (i == 1) 1 else 0).put("mid_desc", "${p.days}天").put("right_desc", "全部线路"))
            }))
            "/pay" -> {
                val plan = plans.firstOrNull { it.id.toString() == q["plan"] }
                if (account == null || plan == null) "<html><body>请先登录</body></html>" else {
                    account.orders.add(order("购买" + plan.title, plan.price.toString(), 0, "未支付"))
                    "<html><body>订单已创建，支付通道暂未开通</body></html>"
                }
            }
            "/free" -> JSONObject().put("result", JSONArray(items.map {
                JSONObject().put("id", it.id).put("apiurl", "$base/exchange?item=${it.id}").put("enable", 1).put("enable_desc", "").put("level", 1)
                    .put("ps", JSONObject().put("title", it.title).put("price", it.points).put("o_price", it.points).put("isprom", 0).put("issale", 0))
            }))
            "/exchange" -> {
                val item = items.firstOrNull { it.id.toString() == q["item"] }
                when {
                    account == null -> msg(1, "请先登录")
                    item == null -> msg(1, "兑换项目不存在")
                    account.points < item.points -> msg(1, "光子不足，兑换需要${item.points}个光子")
                    else -> {
                        account.points -= item.points
                        account.orders.add(order("兑换" + item.title, "0", 0, "待审核"))
                        msg(0, "兑换申请已提交，审核通过后发放")
                    }
                }
            }
            "/reward" -> {
                val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                if (who.rewardDay == today) msg(1, "今日奖励已领取") else { who.rewardDay = today; msg(0, "奖励已记录，审核通过后发放") }
            }
            "/extend" -> msg(1, "暂无可领取的免费时长，请开通VIP")
            "/faq" -> JSONObject().put("data", JSONArray(faq.map { JSONObject().put("q", it.first).put("a", it.second) }))
            "/faqpage" -> "<html><body>" + faq.joinToString("") { "<h3>${it.first}</h3><p>${it.second}</p>" } + "</body></html>"
            "/tickets" -> JSONObject().put("data", JSONArray(account?.orders ?: emptyList<JSONObject>()))
            "/share" -> "<html><body>邀请码：${q["c"] ?: ""}</body></html>"
            "/forgot" -> "<html><body>请联系客服重置密码</body></html>"
            "/apk" -> "apk $latestVersion"
            else -> msg(404, "not found")
        }
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split(".")
        val y = b.split(".")
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = (x.getOrNull(i)?.toIntOrNull() ?: 0) - (y.getOrNull(i)?.toIntOrNull() ?: 0)
            if (d != 0) return d > 0
        }
        return false
    }

    private fun order(despt: String, money: String, status: Int, statustxt: String): JSONObject {
        val no = ++serial
        return JSONObject().put("id", no.toString()).put("ordno", "NO$no").put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
            .put("status", status.toString()).put("statustxt", statustxt).put("rela_money", money).put("despt", despt)
    }

    private fun login(register: Boolean, q: Map<String, String>): JSONObject {
        val name = q["username"] ?: ""
        val passwd = q["passwd"] ?: ""
        if (name == "" || passwd == "") return msg(1, "账号和密码不能为空")
        val account: Holder
        if (register) {
            if (accounts.containsKey(name)) return msg(1, "该账号已注册")
            account = newHolder()
            account.name = name
            account.passwd = passwd
            accounts[name] = account
        } else {
            account = accounts[name]?.takeIf { it.passwd == passwd } ?: return msg(1, "账号或密码错误")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        val info = info(account, account)
        return msg(0, if (register) "注册成功" else "登录成功").put("token", token).put("level", account.level)
            .put("level_name", info.get("level_name")).put("username", name).put("endtime", account.endtime).put("code_info", info)
    }

    private fun info(h: Holder, account: Holder?): JSONObject {
        val o = JSONObject().put("status", 0).put("endtime", h.endtime).put("level", h.level)
            .put("level_name", if (h.paid()) "VIP会员" else "免费用户").put("unlimit", h.unlimit)
            .put("code", h.code).put("share_num", h.shareNum).put("share_mz", h.points)
        if (account != null) o.put("username", account.name)
        for (api in listOf("lines", "vips", "free", "faq", "tickets", "notice", "reward", "extend", "forgot")) o.put("api_$api", "$base/$api")
        o.put("api_share", "$base/share?c=${h.code}")
        o.put("api_share_text", "黑洞加速器，邀请码${h.code}")
        o.put("api_vips_text", "开通VIP即可使用全部线路")
        o.put("api_free_text", "邀请好友得光子，光子可兑换VIP")
        o.put("api_rule_text", "每邀请一位好友得1个光子")
        o.put("grid_items", JSONArray(gridItems))
        o.put("user_links", JSONArray()
            .put(JSONObject().put("key", "兑换光子").put("value", "").put("icon", "list_share").put("inapp", 0))
            .put(JSONObject().put("key", "开通VIP").put("value", "").put("icon", "list_vip").put("inapp", 0))
            .put(JSONObject().put("key", "常见问题").put("value", "$base/faq").put("icon", "list_faq").put("inapp", 0))
            .put(JSONObject().put("key", "忘记密码").put("value", "$base/forgot").put("icon", "").put("inapp", 1))
            .put(JSONObject().put("key", "邀请好友").put("value", "$base/share?c=${h.code}").put("icon", "").put("inapp", 0)))
        o.put("reload_interval", 60).put("reload_ad", reloadAd).put("ads_loops", JSONArray(ads))
        o.put("action", JSONObject().put("action", "$base/share?c=${h.code}").put("canclose", 1).put("remain", 8).put("strict", 4))
        return o
    }

    private fun linesOf(account: Holder?): JSONObject {
        val res = JSONArray()
        for ((cid, group) in lines.groupBy { it.cid }) {
            val data = JSONArray()
            for (l in group) {
                val enable = account != null && (!l.vip || account.paid())
                val desc = if (account == null) "请先登录后再选择线路" else if (enable) "" else "该线路为VIP专属，请先开通VIP"
                data.put(JSONObject().put("id", l.id).put("name", l.name).put("enable", if (enable) 1 else 0).put("enable_desc", desc))
            }
            res.put(JSONObject().put("cid", cid).put("cname", group[0].cname).put("open", group[0].open).put("data", data))
        }
        return JSONObject().put("res", res)
    }

    /** The vmess link of a line: its node is this server's own address, so a tcping reaches it. */
    fun vmess(line: Line): String {
        val cfg = JSONObject().put("v", "2").put("ps", line.name).put("add", "127.0.0.1").put("port", port.toString())
            .put("id", UUID.nameUUIDFromBytes(("line" + line.id).toByteArray()).toString()).put("aid", "0")
            .put("net", "tcp").put("type", "none").put("host", "").put("path", "").put("tls", "")
        return "vmess://" + Base64.getEncoder().encodeToString(cfg.toString().toByteArray(Charsets.UTF_8))
    }

    private fun node(line: Line) = msg(0, "").put("node", vmess(line)).put("area_id", line.id.toString())
        .put("area_name", line.cname).put("country_id", line.cid.toString())
}
