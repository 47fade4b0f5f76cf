/*
 * Start-up tests: privacy consent on first run, the agreement and policy links in English and
 * Chinese, when login may be shown, opening the game page, login with a saved token, logout from
 * the page, and orientation. Most tests run MainActivity directly or through launch(), then check
 * the started activity, the prefs the SDK writes and the scripts evaluated in the page.
 */
package com.lanrozo.sdk

import android.content.pm.ActivityInfo
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.PrivacyActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.WebViewActivity
import com.zenrolor.yyjh.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class StartTest : SdkTestBase() {
    @Test
    fun firstRunAsksPrivacyThenLogsIn() {
        // With fresh prefs firstTime is unset, so the launcher opens the privacy screen.
        open(MainActivity::class.java)
        val privacy = openStarted(PrivacyActivity::class.java)
        click(privacy, R.id.btn_accept)
        // Accepting stores firstTime false, closes the screen and opens login.
        assertFalse(prefs().getBoolean("firstTime", true))
        assertTrue(privacy.isFinishing)
        openStarted(LoginActivity::class.java)
    }

    @Test
    fun declineClosesAndLaterRunSkipsPrivacy() {
        open(MainActivity::class.java)
        val privacy = openStarted(PrivacyActivity::class.java)
        // Declining closes the screen and starts nothing; launch() then sets firstTime itself, so
        // the privacy screen is skipped.
        click(privacy, R.id.btn_decline)
        assertTrue(privacy.isFinishing)
        assertNull(nextStarted())
        launch()
        openStarted(LoginActivity::class.java)
    }

    @Test
    fun privacyLinksOpenAgreementAndPolicyInBothLanguages() {
        sdk.setTacUrl("https://game.example/tac")
        sdk.setPrivacyUrl("https://game.example/privacy")
        val saved = Locale.getDefault()
        for ((locale, agreement, policy) in listOf(
            Triple(Locale.ENGLISH, "User Agreement", "Privacy Policy"),
            Triple(Locale.SIMPLIFIED_CHINESE, "用户协议", "隐私政策")
        )) {
            Locale.setDefault(locale)
            // A new screen is opened for each locale so its text is built in that language.
            val content = open(PrivacyActivity::class.java).findViewById<TextView>(R.id.content)
            val text = content.text as Spanned
            for ((word, url) in listOf(agreement to "https://game.example/tac", policy to "https://game.example/privacy")) {
                // Finds the link word in the spanned text; exactly one ClickableSpan must cover
                // its first character, and clicking that span starts an intent for the matching
                // URL.
                val at = text.indexOf(word)
                text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(content)
                assertEquals(url, nextStarted()!!.dataString)
            }
        }
        // Puts back the JVM default locale for later tests.
        Locale.setDefault(saved)
    }

    @Test
    fun canShowLoginOnlyAfterPrivacyAndBeforeLogin() {
        sdk.setContext(open(PrivacyActivity::class.java))
        // Login can't be shown while firstTime is unset; after consent it can, until the user is
        // logged in.
        assertFalse(sdk.canShowLogin())
        prefs().edit().putBoolean("firstTime", false).commit()
        assertTrue(sdk.canShowLogin())
        sdk.isLogin = true
        assertFalse(sdk.canShowLogin())
    }

    @Test
    fun startGameOpensGamePageWithBridgeAndClosesLauncher() {
        val main = launch()
        sdk.startGame()
        // Without a gameUrl, startGame shows an error toast.
        assertEquals("game_url为空", toast())
        sdk.gameUrl = server.base + "/play"
        sdk.startGame()
        // With a URL set, startGame closes the launcher and opens the game page, which loads the
        // URL, exposes the SDK as pgsdk and becomes sdk.activity.
        assertTrue(main.isFinishing)
        val game = openStarted(WebViewActivity::class.java)
        val web = shadowOf(sdk.webView)
        assertEquals(server.base + "/play", web.lastLoadedUrl)
        assertSame(sdk, web.getJavascriptInterface("pgsdk"))
        assertSame(game, sdk.activity)
    }

    @Test
    fun tokenLoginSucceedsOrSendsBackToLogin() {
        val token = register()
        // First a valid token, then an unknown one; both report to the page through onLogin. The
        // valid token logs in and opens the game, while the unknown one is cleared from prefs and
        // the login screen opens.
        for (saved in listOf(token, "expired")) {
            events.clear()
            prefs().edit().putString("token", saved).commit()
            // A new WebView each round, so the script read back comes from this launch.
            sdk.webView = WebView(RuntimeEnvironment.getApplication())
            launch()
            waitUntil { events.isNotEmpty() }
            assertTrue(shadowOf(sdk.webView).lastEvaluatedJavascript.startsWith("javascript:onLogin("))
            if (saved == token) {
                assertEquals(listOf("loginSuccess"), events)
                assertEquals("alice", sdk.nickName)
                openStarted(WebViewActivity::class.java)
            } else {
                assertEquals(listOf("loginError"), events)
                assertNull(prefs().getString("token", null))
                openStarted(LoginActivity::class.java)
            }
        }
        // With the server down the login fails and is reported to the page, but the saved token
        // stays.
        server.stop()
        events.clear()
        prefs().edit().putString("token", token).commit()
        sdk.webView = WebView(RuntimeEnvironment.getApplication())
        launch()
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("loginError"), events)
        assertTrue(shadowOf(sdk.webView).lastEvaluatedJavascript.startsWith("javascript:onLogin("))
        assertEquals(token, prefs().getString("token", null))
    }

    @Test
    fun logoutFromPageClearsTokenBlanksPageAndAsksLogin() {
        loginAs()
        openStarted(WebViewActivity::class.java)
        val page = sdk.webView!!
        // Like a device's WebView, the page refuses calls from any thread but its own.
        sdk.webView = object : WebView(sdk.activity) {
            override fun loadUrl(url: String) = check(Looper.myLooper() == Looper.getMainLooper()).also { page.loadUrl(url) }
        }
        // The logout arrives on a background thread, like a bridge call from the page; the WebView
        // override throws off the main thread, so the page only goes blank if the SDK moves
        // loadUrl to the main thread.
        Thread { sdk.postMessage(JSONObject().put("type", "pgoo_logout").toString()) }.apply { start() }.join()
        // Runs whatever the SDK posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs().getString("token", null))
        assertFalse(sdk.isLogin)
        assertEquals("about:blank", shadowOf(page).lastLoadedUrl)
        openStarted(LoginActivity::class.java)
    }

    @Test
    fun orientationReachesCurrentAndSdkScreens() {
        sdk.setContext(open(MainActivity::class.java))
        // The orientation applies to the current activity at once, and screens opened later take
        // it too.
        sdk.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sdk.activity!!.requestedOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open(LoginActivity::class.java).requestedOrientation)
    }
}
