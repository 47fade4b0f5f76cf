/*
 * Game page screen: it makes itself the SDK's current context and gives the SDK a
 * JavaScript-enabled WebView that exposes the SDK as pgsdk, then loads gameUrl.
 */
package com.app.gamesdkkottin

import android.os.Bundle
import android.webkit.WebView
import com.lanrozo.sdk.PanguSdk

/**
 * The game page: PanguSdk.gameUrl in a WebView, with the SDK as the page's "pgsdk" bridge.
 */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdk = PanguSdk.instance
        sdk.setContext(this)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(sdk, "pgsdk")
        sdk.webView = webView
        setContentView(webView)
        // Loading comes last because an interface added with addJavascriptInterface is only
        // visible to pages loaded after it was added.
        webView.loadUrl(sdk.gameUrl)
    }
}
