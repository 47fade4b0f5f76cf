/*
 * Tests of Google sign-in, Play billing through the PlayStore object, in-app review, and
 * attribution events, checked through log tags, prefs and the server's orders. Google pay needs
 * the server config flag google_pay and a Play product; buy() posts a pay message as the page
 * would and waits for a new order id. Paid purchases must be confirmed and updated on the server
 * and consumed, and failed consumes are retried.
 */
package com.lanrozo.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.WebViewActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

class ServicesTest : SdkTestBase() {
    /**
     * Messages logged under the tag, taken from Robolectric's captured log.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun googlePlaying() {
        // Turns on Google pay in the config the server returns after login.
        server.config.put("google_pay", 1)
        // Play offers only gem_60, which matches the server product priced 6.
        PlayStore.products.add(ProductDetails("gem_60", "60 钻石", "¥6.00"))
        loginAs()
        openStarted(WebViewActivity::class.java)
        sdk.setDevKey("dev-key")
        // Waits until both the config and the Play product query have arrived.
        waitUntil { sdk.isGooglePay && sdkField("googleProductList") != null }
    }

    private fun buy() {
        // The previous order id, so that the wait below only ends once a new order exists.
        val before = sdk.orderId
        sdk.postMessage(JSONObject().put("type", "pgoo_pay").put("json", JSONObject().put("price", 6).put("productName", "60 钻石")
            .put("productDesc", "").put("serverId", "s1").put("serverName", "一区").put("roleId", "r9").put("roleName", "剑客")
            .put("attach", "")).toString())
        waitUntil { sdk.orderId != before }
    }

    @Test
    fun googleLoginShowsButtonAndLogsInWithReturnedAccount() {
        sdk.enableGoogleLogin()
        launch()
        val login = openStarted(LoginActivity::class.java)
        val button = login.findViewById<View>(R.id.sign_in_button)
        assertEquals(View.VISIBLE, button.visibility)
        // With a null account id no request is sent; with an empty id the server refuses and
        // loginError is recorded; with g-123 the login succeeds.
        for (account in listOf(null, "", "g-123")) {
            button.performClick()
            val signIn = shadowOf(login).nextStartedActivityForResult
            shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, account))
            if (account == null) assertFalse(server.requests.any { it.path == "/login/thirdLogin" })
            if (account == "") {
                waitUntil { events.isNotEmpty() }
                assertEquals(listOf("loginError"), events)
            }
        }
        // After the loginError, the g-123 sign-in adds a second event, loginSuccess.
        waitUntil { events.size > 1 }
        assertEquals("loginSuccess", events.last())
        val request = server.requests.last { it.path == "/login/thirdLogin" }
        assertEquals("g-123" to "5", request.params["loginId"] to request.params["loginType"])
        assertEquals(sdk.token, prefs().getString("token", null))
    }

    @Test
    fun googlePayUnpaidIsCanceledAndPaidIsConsumedAndReported() {
        googlePlaying()
        buy()
        // While PlayStore.paid is false the purchase comes back canceled, and the order gets no
        // updates.
        waitUntil { logged("InAppPurchase").contains("onPurchasesUpdated: Purchase Canceled") }
        assertTrue(server.orders.getValue(sdk.orderId).updates.isEmpty())

        // Once paid, the order is confirmed and updated on the server and the purchase is
        // consumed; payType 1 is recorded and a purchase attribution event is logged.
        PlayStore.paid = true
        buy()
        val order = server.orders.getValue(sdk.orderId)
        waitUntil { order.updates.toSet() == setOf("confirmGoogleOrder", "updateGoogleOrder") }
        assertTrue(PlayStore.purchases.isEmpty())
        assertEquals("1", order.params["payType"])
        assertTrue(logged("AppsFlyerLib").any { it.startsWith("af_purchase") })
    }

    @Test
    fun googlePayRetriesFailedConsume() {
        // One consume failure is queued before anything is bought.
        PlayStore.paid = true
        PlayStore.consumeFailures = 1
        googlePlaying()
        buy()
        waitUntil { PlayStore.consumeFailures == 0 }
        // After the failed consume, the purchase is still held.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PlayStore.purchases.isNotEmpty())
        // Advancing the main looper by 3000 ms lets the retry run; afterwards retryCount is 1 and
        // delayMs is 6000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        waitUntil { PlayStore.purchases.isEmpty() }
        assertEquals(1 to 6000L, sdk.retryCount to sdk.delayMs)
        waitUntil { "updateGoogleOrder" in server.orders.getValue(sdk.orderId).updates }
    }

    @Test
    fun leftoverPurchaseIsConsumedByConsumeAll() {
        // A purchased item that was never consumed is already held by Play before login.
        PlayStore.purchases.add(Purchase(listOf("gem_60"), "left-over", Purchase.PurchaseState.PURCHASED))
        googlePlaying()
        // It is consumed without any buy and reported to the server with its purchase token.
        waitUntil { PlayStore.purchases.isEmpty() }
        waitUntil { server.requests.any { it.path == "/order/updateGoogleOrder" && it.params["purchaseToken"] == "left-over" } }
    }

    private fun reviewsAfterLogin(alreadyReviewed: Boolean): Int {
        // Review is enabled with a time of 0.
        server.config.put("review", JSONObject().put("enable", 1).put("time", 0))
        var reviews = 0
        sdk.setReviewListener(object : ReviewListener {
            override fun onReviewComplete() { reviews++ }
        })
        // isReviewed decides whether the review listener is called; in both cases the value ends
        // up true.
        prefs().edit().putBoolean("isReviewed", alreadyReviewed).commit()
        loginAs()
        waitUntil { sdk.isReviewEnable }
        if (!alreadyReviewed) waitUntil { reviews > 0 }
        // A short pause and a looper idle, so that a late review callback would still be counted.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs().getBoolean("isReviewed", false))
        return reviews
    }

    @Test
    fun reviewRunsAfterItsTimeWhenNotYetReviewed() = assertEquals(1, reviewsAfterLogin(false))

    @Test
    fun reviewIsNotAskedAgain() = assertEquals(0, reviewsAfterLogin(true))

    @Test
    fun attributionEventsAreLogged() {
        // launch() returns the launcher, which becomes the SDK's context for the events.
        sdk.setContext(launch())
        sdk.setDevKey("dev-key")
        sdk.adClickEvent()
        sdk.adViewEvent()
        sdk.registerEvent()
        sdk.loginEvent()
        sdk.checkoutEvent()
        // Each event name is the first word of its log line, and the names must appear in the
        // order of the calls.
        val names = logged("AppsFlyerLib").map { it.substringBefore(' ') }
        assertEquals(listOf("af_ad_click", "af_ad_view", "af_complete_registration", "af_login", "af_initiated_checkout"), names)
    }
}
