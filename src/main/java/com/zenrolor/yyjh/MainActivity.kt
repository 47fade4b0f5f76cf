/*
 * Launcher that registers the SDK callbacks and then calls showPrivacy; the startup callback asks
 * for login, and a successful login or registration starts the game.
 */
package com.zenrolor.yyjh

import android.app.Activity
import android.os.Bundle
import com.lanrozo.sdk.LoginListener
import com.lanrozo.sdk.PanguSdk
import com.lanrozo.sdk.RegisterListener
import com.lanrozo.sdk.StartupListener

/**
 * The app's launcher: privacy consent first, then login, then the game page.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdk = PanguSdk.instance
        sdk.setContext(this)
        sdk.setStartupListener(object : StartupListener {
            override fun onStartup() = sdk.login()
        })
        sdk.setLoginListener(object : LoginListener {
            override fun loginSuccess(data: String) = sdk.startGame()
            override fun loginError(data: String) {}
        })
        sdk.setRegisterListener(object : RegisterListener {
            override fun registerSuccess(data: String) = sdk.startGame()
            override fun registerError(data: String) {}
        })
        // This is called last because, as the tests show, it can go straight on to login once
        // consent is stored, so the listeners above must already be in place.
        sdk.showPrivacy()
    }
}
