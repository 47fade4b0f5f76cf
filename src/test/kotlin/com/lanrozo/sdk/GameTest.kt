/*
 * Each case posts a message the way the page would, as a JSON string with type and json fields. It
 * then checks the server request, the javascript: callback evaluated back into the WebView, and
 * the screen that opens. The cases cover init, real-name checks, role upload, web payment, support
 * contacts, and the game id and pgcid settings.
 */
package com.lanrozo.sdk

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.RadioGroup
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.PanguhyConfig
import com.app.gamesdkkottin.PayActivity
import com.app.gamesdkkottin.PaymentActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.RealnameActivity
import com.app.gamesdkkottin.SupportActivity
import com.app.gamesdkkottin.WebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** What the game page asks of the SDK through pgsdk.postMessage. */
class GameTest : SdkTestBase() {
    /**
     * Wraps the payload the way the page sends it: an object with type and json, serialised to a
     * string.
     */
    private fun page(type: String, json: JSONObject) = sdk.postMessage(JSONObject().put("type", type).put("json", json).toString())

    private fun playing() {
        loginAs()
        openStarted(WebViewActivity::class.java)
    }

    /**
     * The last script the SDK evaluated in the page, or an empty string if there was none.
     */
    private fun lastScript() = shadowOf(sdk.webView).lastEvaluatedJavascript ?: ""

    @Test
    fun initTellsPageAndListenerAndAsksRealNameWhenNeeded() {
        // The server's init answer will ask for real-name verification.
        server.needRealAndroid = 1
        playing()
        var init = ""
        // Set after login and before init, so this listener receives the init result.
        sdk.setInitListener(object : InitListener {
            override fun initSuccess(data: String) { init = data }
            override fun initError(data: String) {}
        })
        page("pgoo_init", JSONObject().put("appid", "demo-app").put("appsecret", "demo-secret"))
        waitUntil { init.isNotEmpty() }
        // initSuccess receives the server's whole answer, whose result carries needRealAndroid 1.
        assertEquals(1, JSONObject(init).getJSONObject("result").getInt("needRealAndroid"))
        assertTrue(lastScript().startsWith("javascript:onInit("))
        openStarted(RealnameActivity::class.java)
    }

    @Test
    fun initWithWrongSecretAsksLogin() {
        launch()
        openStarted(LoginActivity::class.java)
        // With a wrong secret, init sends the user back to the login screen.
        page("pgoo_init", JSONObject().put("appid", "demo-app").put("appsecret", "wrong"))
        waitUntil { shadowOf(sdk.activity!!.application).peekNextStartedActivity() != null }
        openStarted(LoginActivity::class.java)
    }

    @Test
    fun realNameChecksFieldsAndClosesOnlyWhenAccepted() {
        playing()
        val screen = open(RealnameActivity::class.java)
        // Empty fields are refused locally. Then a short id is rejected by the server and a
        // full-length one is accepted, and only the accepted one closes the screen.
        click(screen, R.id.button)
        assertEquals("不能为空", toast())
        for ((id, message) in listOf("12345" to "姓名或身份证号不正确", "11010519491231002X" to "实名认证成功")) {
            type(screen, R.id.et_realname to "张三", R.id.realname_id to id)
            click(screen, R.id.button)
            waitUntil { toast() == message }
        }
        assertTrue(screen.isFinishing)
        // The server now marks the user as verified.
        assertEquals(1, server.users.values.single().realVerify)
    }

    @Test
    fun uploadRoleIsStoredAndPageTold() {
        playing()
        val role = JSONObject().put("serverId", "s1").put("serverName", "一区").put("roleId", "r9")
            .put("roleName", "剑客").put("roleType", 2).put("level", "30")
        // The role goes to the server, which stores it under the user, and the page is answered
        // through onUploadRole.
        page("pgoo_uploadRole", role)
        waitUntil { lastScript().startsWith("javascript:onUploadRole(") }
        assertEquals("剑客", server.users.values.single().roles.single()["roleName"])
    }

    @Test
    fun webPayOrdersProductOfPriceAndOpensPayPage() {
        playing()
        // With a dev key set, the pay request also logs a checkout attribution event.
        sdk.setDevKey("dev-key")
        // Price 30 selects the server product priced 30, which is id 2, as asserted below.
        page("pgoo_pay", JSONObject().put("price", 30).put("productName", "300 钻石").put("productDesc", "钻石")
            .put("serverId", "s1").put("serverName", "一区").put("roleId", "r9").put("roleName", "剑客").put("attach", "x"))
        val picker = openStarted(PaymentActivity::class.java)
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").any { it.msg.startsWith("af_initiated_checkout") })
        waitUntil { sdk.orderId.isNotEmpty() }
        val order = server.orders.getValue(sdk.orderId)
        // The order is placed with payType 3 before any method is picked; choosing the second
        // radio button below switches the pay URL to 4.
        assertEquals("2", order.params["productId"])
        assertEquals("3", order.params["payType"])
        val pay = openStarted(PayActivity::class.java)
        val web = shadowOf(pay.findViewById<android.webkit.WebView>(R.id.webview))
        // The pay page loads PAY_URL with the order id and method, sends the token as a header and
        // exposes the SDK as pgsdk.
        assertEquals("${PanguhyConfig.PAY_URL}?orderId=${order.id}&payType=3", web.lastLoadedUrl)
        assertEquals(sdk.token, web.lastAdditionalHttpHeaders["game_token"])
        assertSame(sdk, web.getJavascriptInterface("pgsdk"))

        picker.findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radioButton2)
        click(picker, R.id.button)
        assertTrue(sdk.payUrl.endsWith("&payType=4"))
        openStarted(PayActivity::class.java)

        // A minimal main-frame request for a weixin: link, the kind of non-http link a payment
        // page redirects to.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("weixin://pay?order=${order.id}")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        // The client takes such links over: it reports them handled, closes the pay screen and
        // starts an ACTION_VIEW intent.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(null, link))
        assertTrue(pay.isFinishing)
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
        // checkActivities(true) makes Robolectric throw when no activity can handle a started
        // intent; the second call shows the link is still reported handled in that case.
        shadowOf(pay.application).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(null, link))
    }

    @Test
    fun configListsNonEmptyContactsOnSupportScreen() {
        // The empty QQ entry must be left out, and each remaining contact gets its own line.
        server.config.put("service_wx", "pangu_wx").put("service_qq", "").put("service_tel", "400-100")
        playing()
        // Config arrives after login, so the test waits for the phone number before opening the
        // support screen.
        waitUntil { sdk.serviceTEL.isNotEmpty() }
        assertEquals("微信：pangu_wx\n电话：400-100\n", text(open(SupportActivity::class.java), R.id.textView))
    }

    @Test
    fun settingsReachRequests() {
        // Set before launch so that every request, including the guest login, carries these
        // values.
        sdk.setGameId("42")
        sdk.setPGCid("7")
        launch()
        click(openStarted(LoginActivity::class.java), R.id.ll_register)
        waitUntil { events.isNotEmpty() }
        val request = server.requests.first()
        assertEquals("42", request.headers["game_id"])
        assertEquals("7", request.params["pgcid"])
        // No request at all went out without game_id 42.
        assertFalse(server.requests.any { it.headers["game_id"] != "42" })
    }
}
