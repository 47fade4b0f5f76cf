/*
 * Shows a payment page in a WebView and connects it to the native SDK object. onCreate turns on
 * JavaScript and exposes PanguSdk.instance to page scripts as pgsdk. It then loads
 * PanguSdk.instance.payUrl with the game id, locale and game token as extra request headers, so
 * payUrl must be set before this activity starts. The WebViewClient keeps http and https
 * navigation inside the view and sends every other scheme to an outside app, closing this screen.
 * After each page load it installs a listener that passes messages from the pay page's origin on
 * to pgsdk.postMessage.
 */
package com.app.gamesdkkottin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import com.lanrozo.sdk.PanguSdk

import org.json.JSONObject

class PayActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        val wv = findViewById<WebView>(R.id.webview)
        val layout = findViewById<LinearLayout>(R.id.wv)
        wv.settings.javaScriptEnabled = true
        wv.addJavascriptInterface(PanguSdk.instance, "pgsdk")
        wv.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                super.onPageStarted(view, url, favicon)
            }

            // URLUtil.isNetworkUrl accepts only http and https. Those URLs load in place, because
            // returning false lets the WebView continue, and they make the wv layout visible. Any
            // other scheme is opened with ACTION_VIEW, and returning true cancels the load.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (URLUtil.isNetworkUrl(request!!.url.toString())) {
                    layout.visibility = View.VISIBLE
                    return false
                }
                // finish() only marks the activity to close, so startActivity below still launches
                // from it. If no app takes the URL, the exception is printed and the pay screen
                // still closes.
                finish()
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    // No app on the device handles this scheme.
                    println(e.message)
                }
                return true
            }

            // Runs after every finished page load, so each new page gets its own listener.
            // JSONObject.quote turns payUrl into an escaped JavaScript string literal, so the
            // origin check compares against the pay page's real origin.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Forwards messages from the pay page's origin to the native pgsdk bridge
                wv.evaluateJavascript("window.addEventListener('message', (e) => {" +
                        "            if (e.origin !== new URL(" + JSONObject.quote(PanguSdk.instance.payUrl) + ").origin) { return; }" +
                        "            console.log(JSON.stringify(e.data));" +
                        "            console.log(e.origin);" +
                        "            console.log(e.source);" +
                        "            pgsdk.postMessage(JSON.stringify(e.data));" +
                        "        })"){}
            }
        }
        val close_btn = findViewById<Button>(R.id.close_btn)
        close_btn.setOnClickListener{
            finish()
        }

        // The map is sent as HTTP request headers on this first load only, not on later
        // navigations inside the page.
        wv.loadUrl(PanguSdk.instance.payUrl, mapOf(
            "game_id" to PanguSdk.instance.id,
            "locale" to PanguSdk.instance.locale,
            "game_token" to PanguSdk.instance.token,
        ))
    }
}
