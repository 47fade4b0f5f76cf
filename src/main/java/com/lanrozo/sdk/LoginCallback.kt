/*
 * Handles the login HTTP reply. On a code of 1, it stores the game token through the SDK and
 * reports success. Otherwise it clears the saved token, opens the login screen and reports an
 * error. Each result goes to the DataStore login listener and, when the SDK holds a WebView, to
 * that page's JavaScript onLogin function.
 */
package com.lanrozo.sdk

import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.app.gamesdkkottin.DataStore
import com.app.gamesdkkottin.LoginActivity
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import org.json.JSONObject
import org.json.JSONTokener

class LoginCallback(
    private val sharedPreference: SharedPreferences,
    private val sdk: PanguSdk

) : StringCallback() {
    /**
     * On a network failure, the exception message goes to the listener and is quoted as a JSON
     * string for onLogin. A null message reaches the listener as the text "null".
     */
    override fun onError(call: Call?, e: Exception?, id: Int) {
        println(e?.message)
        DataStore.instance.loginListener?.loginError(e?.message.toString())
        sdk.webView?.evaluateJavascript("javascript:onLogin(" + JSONObject.quote(e?.message) + ")") {}
    }

    override fun onResponse(data: String?, id: Int) {
        try {
            // A body that is not a JSON object, or that lacks an integer code, throws here and is
            // handled by the catch.
            val jObj = JSONTokener(data).nextValue() as JSONObject
            val code = jObj.getInt("code")
            if (code != 1) {
                //请重新登录
                val editor: SharedPreferences.Editor = sharedPreference.edit()
                editor.putString("token", null)
                editor.apply()
                val intent = Intent(sdk.activity, LoginActivity::class.java)
                sdk.activity!!.startActivity(intent)
                DataStore.instance.loginListener?.loginError(data!!)
                // Returning from the try still runs the finally block, so the WebView is sent
                // onLogin with the body on this path too.
                return
            }
            sdk.setGameToken(sdk.token!!, data)//登陆后设置gametoken
            DataStore.instance.loginListener?.loginSuccess(data!!)
        } catch (e: Exception) {
            Log.e("login", e.message.toString())
            DataStore.instance.loginListener?.loginError(data ?: e.message.toString())
        } finally {
            //通知WebView登录结果
            sdk.webView?.evaluateJavascript(
                "javascript:onLogin(" + JSONObject.quote(data) + ")"
            ) {}
        }
    }
}
