/*
 * Account tests that drive the real screens against the local GameServer: password login, guest
 * login by device id, registration and quick registration. Each test checks what the SDK keeps
 * (the token in prefs, the nickname, the game URL), what the server received, and which screen
 * opens next. The events list records the listener calls made through the wrappers that launch()
 * installs.
 */
package com.lanrozo.sdk

import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import com.app.gamesdkkottin.AccountActivity
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.RegisterActivity
import com.app.gamesdkkottin.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : SdkTestBase() {
    @Test
    fun accountLoginSavesTokenFetchesConfigAndOpensGame() {
        // loginAs only returns once the product list has loaded, so the follow-up requests checked
        // below have already been sent.
        val login = loginAs()
        assertEquals(sdk.token!!, prefs().getString("token", null))
        assertEquals("alice", sdk.nickName)
        assertTrue(sdk.gameUrl.startsWith(server.base))
        // Both follow-up calls must carry the new token in the game_token header.
        for (path in listOf("/game/config", "/game/getProductList")) {
            assertTrue(server.requests.any { it.path == path && it.headers["game_token"] == sdk.token })
        }
        assertTrue(login.isFinishing)
        // openStarted fails unless the game page is the activity that was started.
        openStarted(WebViewActivity::class.java)
    }

    @Test
    fun accountLoginRefusesWrongPasswordAndEmptyFields() {
        register()
        launch()
        val login = openStarted(LoginActivity::class.java)
        // Empty fields are refused on the spot with the hint toast and no request is made, so the
        // assertion needs no wait.
        click(login, R.id.tv_login)
        assertEquals(login.getString(R.string.login_hint), toast())
        type(login, R.id.et_user_name to "alice", R.id.et_user_psd to "wrong")
        click(login, R.id.tv_login)
        // A wrong password does reach the server, so its error toast arrives asynchronously, and
        // no listener is told of the failure.
        waitUntil { toast() == "用户名或密码错误" }
        assertFalse(sdk.isLogin)
        assertTrue(events.isEmpty())
    }

    @Test
    fun guestLoginUsesDeviceId() {
        launch()
        val login = openStarted(LoginActivity::class.java)
        // With an empty ANDROID_ID the guest login fails and no token is saved.
        Settings.Secure.putString(login.contentResolver, Settings.Secure.ANDROID_ID, "")
        click(login, R.id.ll_register)
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("loginError"), events)
        assertNull(prefs().getString("token", null))
        events.clear()
        Settings.Secure.putString(login.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        click(login, R.id.ll_register)
        waitUntil { events.isNotEmpty() }
        assertEquals(sdk.token, prefs().getString("token", null))
        assertTrue(sdk.nickName.startsWith("游客"))
        // Exactly one account was created, and the server stored it with pgcid "2".
        assertEquals("2", server.users.values.single().pgcid)
        assertEquals("device-7", server.requests.last { it.path == "/login/deviceLogin" }.params["uuid"])
        events.clear()
        // With the server stopped, the guest login reports loginError again.
        server.stop()
        click(login, R.id.ll_register)
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("loginError"), events)
    }

    @Test
    fun registerFromLoginScreenChecksFieldsSavesTokenAndOpensGame() {
        launch()
        click(openStarted(LoginActivity::class.java), R.id.tv_try)
        val screen = openStarted(RegisterActivity::class.java)
        // A WebView is set here so the onRegister script evaluated after registration can be read
        // back.
        sdk.webView = WebView(sdk.activity)
        type(screen, R.id.et_user_name to "bob", R.id.et_user_psd to "pw1", R.id.et_user_psd2 to "pw2")
        click(screen, R.id.tv_register)
        assertEquals(screen.getString(R.string.password_not_same), toast())
        // Clearing the name while the two passwords now match exercises the empty-field check
        // rather than the mismatch check.
        type(screen, R.id.et_user_name to "", R.id.et_user_psd2 to "pw1")
        click(screen, R.id.tv_register)
        assertEquals(screen.getString(R.string.field_hint), toast())
        type(screen, R.id.et_user_name to "bob")
        click(screen, R.id.tv_register)
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("registerSuccess"), events)
        assertEquals(sdk.token, prefs().getString("token", null))
        assertTrue(shadowOf(sdk.webView).lastEvaluatedJavascript.startsWith("javascript:onRegister("))
        assertTrue(screen.isFinishing)
        openStarted(WebViewActivity::class.java)
        // The game URL is the server's play page followed by the new user's id as uid.
        assertEquals("${server.base}/play?uid=${server.users.values.single().id}", shadowOf(sdk.webView).lastLoadedUrl)

        // Registering the same name a second time keeps the screen open and shows the server's
        // duplicate-name toast.
        val again = open(RegisterActivity::class.java)
        type(again, R.id.et_user_name to "bob", R.id.et_user_psd to "pw1", R.id.et_user_psd2 to "pw1")
        click(again, R.id.tv_register)
        waitUntil { toast() == "用户名已存在" }
        assertFalse(again.isFinishing)
    }

    @Test
    fun quickRegisterShowsRandomAccount() {
        launch()
        // Quick register fills nothing in by hand; the SDK makes up randomUsername and logs in
        // with it.
        click(open(RegisterActivity::class.java), R.id.tv_register_fast)
        waitUntil { sdk.isLogin }
        val user = server.users.values.single()
        assertEquals(sdk.randomUsername, user.username)
        val account = openStarted(AccountActivity::class.java)
        // The account screen shows the generated username and password, each followed by a
        // newline.
        assertEquals(
            "用户名：${user.username}\n密码：${user.password}\n",
            account.findViewById<TextView>(R.id.textView).text.toString()
        )
        openStarted(WebViewActivity::class.java)
    }
}
