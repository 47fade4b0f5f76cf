/*
 * A walkthrough whose only checks are openStarted's class checks. The player is registered on the
 * server before consent is given, so the credentials typed on the login screen succeed.
 */
package com.lanrozo.sdk

import android.app.Activity
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.PrivacyActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.WebViewActivity
import com.zenrolor.yyjh.MainActivity
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: the app's launcher under Robolectric against the game server stand-in,
 * printing each screen it reaches (privacy consent, login as a new player, the game page).
 */
class AppStart : SdkTestBase() {
    /**
     * Prints the activity's class name and returns the activity unchanged, so calls can be wrapped
     * in place.
     */
    private fun <T : Activity> show(activity: T): T = activity.also { println("screen: ${it.javaClass.simpleName}") }

    @Test
    fun start() {
        println("game server stand-in: ${server.base}")
        show(open(MainActivity::class.java))
        val privacy = show(openStarted(PrivacyActivity::class.java))
        println("  " + text(privacy, R.id.content))
        // Registered before accepting consent so that the login below finds the account.
        register("player", "secret")
        click(privacy, R.id.btn_accept)
        val login = show(openStarted(LoginActivity::class.java))
        type(login, R.id.et_user_name to "player", R.id.et_user_psd to "secret")
        click(login, R.id.tv_login)
        // The login answer arrives off the main thread, so the test waits until the next activity
        // has been started before opening it.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        show(openStarted(WebViewActivity::class.java))
        println("  logged in as ${sdk.nickName}, game page ${shadowOf(sdk.webView).lastLoadedUrl}")
    }
}
