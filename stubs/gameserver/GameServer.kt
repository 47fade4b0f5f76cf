/*
 * Stand-in for the SDK's game server, which is not rebuilt here: an HTTP server on 127.0.0.1 (a free
 * port) that answers the SDK's form POSTs from users, tokens, roles, products and orders it keeps in
 * memory. Whoever starts it sets its settings (app id and secret, needRealAndroid, config, products)
 * and points the SDK at base with setBaseUrl.
 */
package gameserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class GameServer(var appId: String = "demo-app", var appSecret: String = "demo-secret") {
    class User(val id: Int, val username: String, var password: String, val pgcid: String?) {
        var realVerify = 0
        val roles = CopyOnWriteArrayList<Map<String, String>>()
    }

    class Order(val id: String, val userId: Int, val params: Map<String, String>) {
        @Volatile
        var purchaseToken: String? = null
        val updates = CopyOnWriteArrayList<String>()
    }

    /** A request as it arrived: its path, headers (game_id, locale, game_token) and form fields. */
    class Request(val path: String, val headers: Map<String, String?>, val params: Map<String, String>)

    var needRealAndroid = 0

    /** The answer of /game/config: google_pay, amazon_pay, share, review, service_*. */
    val config = JSONObject()

    /** Products on sale, each {"id", "name", "price", "googleIapId"}. */
    val products = CopyOnWriteArrayList<JSONObject>()
    val users = ConcurrentHashMap<Int, User>()
    val orders = ConcurrentHashMap<String, Order>()
    val requests = CopyOnWriteArrayList<Request>()
    private val tokens = ConcurrentHashMap<String, Int>()
    private val accounts = ConcurrentHashMap<String, Int>()
    private val ids = AtomicInteger(1000)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val base: String
        get() = "http://127.0.0.1:${server.address.port}/api/game"

    fun start(): String {
        server.createContext("/api/game/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return base
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/game")
        val params = form(exchange.requestBody.readBytes().decodeToString()) + form(exchange.requestURI.rawQuery ?: "")
        val headers = listOf("game_id", "locale", "game_token").associateWith { exchange.requestHeaders.getFirst(it) }
        requests.add(Request(path, headers, params))
        val user = headers["game_token"]?.let { tokens[it] }?.let { users[it] }
        val page = if (path == "/game/pay") payPage(params) else null
        val body = page ?: synchronized(this) { handle(path, params, user) }.toString()
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (page != null) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (page == null && body.isEmpty()) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun handle(path: String, p: Map<String, String>, user: User?): Any = when (path) {
        "/login/register" -> when {
            p["username"].isNullOrBlank() || p["password"].isNullOrBlank() -> refuse("用户名和密码不能为空")
            accounts.containsKey("name:" + p["username"]) -> refuse("用户名已存在")
            else -> login(newUser("name:" + p["username"], p["username"]!!, p["password"]!!, p["pgcid"]), "注册成功")
        }

        "/login/login" -> accounts["name:" + p["username"]]?.let { users[it] }
            ?.takeIf { it.password == p["password"] }?.let { login(it, "登录成功") } ?: refuse("用户名或密码错误")

        "/login/tokenLogin" -> user?.let { login(it, "登录成功") } ?: refuse("登录已过期，请重新登录")
        "/login/deviceLogin" -> if (p["uuid"].isNullOrBlank()) refuse("设备号不能为空") else account("device:" + p["uuid"], "游客", p["pgcid"])
        "/login/thirdLogin" -> if (p["loginId"].isNullOrBlank()) refuse("账号不能为空") else {
            account("third${p["loginType"]}:" + p["loginId"], "玩家", p["pgcid"])
        }
        "/game/init" -> if (p["appid"] == appId && p["appsecret"] == appSecret) {
            ok().put("result", JSONObject().put("needRealAndroid", needRealAndroid))
        } else refuse("appid 或 appsecret 错误")

        "/game/config" -> ok().put("result", config)
        "/game/getProductList" -> ok().put("result", JSONArray(products))
        "/game/realVerify" -> when {
            user == null -> refuse("请先登录")
            p["realName"].isNullOrBlank() || !Regex("\\d{17}[\\dXx]").matches(p["idNo"] ?: "") -> refuse("姓名或身份证号不正确")
            else -> ok("实名认证成功").also { user.realVerify = 1 }
        }

        "/game/uploadRole" -> user?.let {
            it.roles.add(p.filterKeys { k -> k in ROLE_FIELDS })
            ok("角色已上传")
        } ?: refuse("请先登录")

        "/order/createOrder" -> {
            val product = products.firstOrNull { it.optString("id") == p["productId"] && it.optInt("price") == p["price"]?.toIntOrNull() }
            if (user == null || product == null) refuse("订单创建失败") else {
                val order = Order("PG" + ids.incrementAndGet(), user.id, p)
                orders[order.id] = order
                ok().put("result", order.id)
            }
        }

        "/order/confirmGoogleOrder", "/order/updateGoogleOrder" -> orders[p["orderId"]]?.let {
            it.purchaseToken = p["purchaseToken"]
            it.updates.add(path.substringAfterLast('/'))
            ok("订单已更新")
        } ?: refuse("订单不存在")

        "/game/deleteAccount" -> user?.let { u ->
            users.remove(u.id)
            tokens.values.removeIf { it == u.id }
            accounts.values.removeIf { it == u.id }
            ok("账号已注销")
        } ?: refuse("请先登录")

        else -> ""
    }

    private fun payPage(p: Map<String, String>): String {
        val order = orders[p["orderId"]] ?: return "<html><body>订单不存在</body></html>"
        val payType = if (p["payType"] == "3") "微信支付" else "支付宝"
        return "<html><body><h3>订单 ${order.id}</h3><p>${order.params["productName"] ?: ""} " +
            "¥${order.params["price"]}</p><p>$payType</p></body></html>"
    }

    private fun account(key: String, prefix: String, pgcid: String?): JSONObject {
        val user = accounts[key]?.let { users[it] } ?: newUser(key, prefix + (ids.get() + 1), "", pgcid)
        return login(user, "登录成功")
    }

    private fun newUser(key: String, name: String, password: String, pgcid: String?): User {
        val user = User(ids.incrementAndGet(), name, password, pgcid)
        users[user.id] = user
        accounts[key] = user.id
        return user
    }

    private fun login(user: User, msg: String): JSONObject {
        val token = tokens.entries.firstOrNull { it.value == user.id }?.key ?: UUID.randomUUID().toString()
        tokens[token] = user.id
        val sign = MessageDigest.getInstance("SHA-256").digest("${user.id}:$token:$appSecret".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val gameUser = JSONObject().put("id", user.id).put("nickName", user.username).put("realVerify", user.realVerify)
        return ok(msg).put(
            "result", JSONObject().put("game_token", token).put("game_user", gameUser)
                .put("game_url", "$base/play?uid=${user.id}").put("game_sign", sign)
        )
    }

    private fun ok(msg: String = "ok") = JSONObject().put("code", 1).put("msg", msg)

    private fun refuse(msg: String) = JSONObject().put("code", 0).put("msg", msg)

    private fun form(text: String) = text.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    companion object {
        private val ROLE_FIELDS = setOf("serverId", "serverName", "roleId", "roleName", "roleType", "level")
    }
}
