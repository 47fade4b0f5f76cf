/*
 * Registers a new account from a typed username and password, or from generated ones. Both paths
 * call toRegister, which sends the pair through PanguSdk.instance.register. On code 1 it saves
 * game_token in the "pangusdk" preferences, passes the token to the SDK, notifies the register
 * listener and the SDK WebView, and closes. The quick path also stores the generated credentials
 * on PanguSdk.instance and opens AccountActivity after success. The activity finishes whenever it
 * is paused or stopped.
 */
package com.app.gamesdkkottin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.lanrozo.sdk.PanguSdk
import com.zhy.http.okhttp.callback.StringCallback

import java.security.SecureRandom

import kotlin.random.asKotlinRandom

import okhttp3.Call

import org.json.JSONObject
import org.json.JSONTokener

class RegisterActivity : BaseActivity() {
    override fun onStop() {
        super.onStop()
        finish();
    }
    /**
     * onPause also runs when another activity covers this one, such as the AccountActivity or
     * LoginActivity started below, so those launches end this screen too.
     */
    override fun onPause() {
        super.onPause()
        finish();
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initdata()

    }
    /**
     * Picks length characters from a 62-character set using SecureRandom. nextInt's upper bound is
     * exclusive, so every index is valid. A length of 8 gives eight letters or digits; a length of
     * 0 gives an empty string, because 1..0 is an empty range.
     */
    private fun getRandomString(length: Int): String {
        val str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY1234567890"
        var ret = ""
        val random = SecureRandom().asKotlinRandom()
        for (i in 1..length) {
            ret += str[random.nextInt(0, str.length)]
        }
        return ret
    }
    private var backBtn: TextView? = null
    private var ed_username: EditText? = null
    private var ed_password: EditText? = null
    private var ed_newpsw: EditText? = null
    private var tv_register: Button? = null
    private var tv_register_fast: Button? = null

    private var username: String? = null
    private var password: String? = null
    private var newpassword: String? = null
    fun initdata() {
        backBtn = findViewById(R.id.iv_login_back)
        ed_username = findViewById(R.id.et_user_name)
        ed_password = findViewById(R.id.et_user_psd)
        ed_newpsw = findViewById(R.id.et_user_psd2)
        tv_register = findViewById(R.id.tv_register)
        tv_register_fast = findViewById(R.id.tv_register_fast)
        tv_register_fast!!.setOnClickListener{
            username = getRandomString(8)
            password = getRandomString(8)
            newpassword = password
            println(username)
            // The as String casts cannot fail here, because both values were just assigned
            // non-null strings.
            PanguSdk.instance.randomUsername = username as String
            PanguSdk.instance.randomPassword = password as String
            toRegister(username!!, password!!, true)
        }

        backBtn!!.setOnClickListener {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        tv_register!!.setOnClickListener {
            username = ed_username!!.text.toString()
            password = ed_password!!.text.toString()
            newpassword = ed_newpsw!!.text.toString()
            // Equality is checked first. Password "a" with confirm "b" shows password_not_same
            // even when the username is empty, while three empty fields count as equal and show
            // field_hint.
            if (TextUtils.equals(password, newpassword)) {
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(
                        newpassword
                    )
                ) {
                    Toast.makeText(this, getString(R.string.field_hint), Toast.LENGTH_SHORT).show()
                } else {
                    toRegister(username!!, password!!)
                }
            } else {
                Toast.makeText(this, getString(R.string.password_not_same), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun toRegister(username: String, password: String, isRandom: Boolean = false) {
        PanguSdk.instance.register(username, password, object : StringCallback() {

            // str is null when the exception or its message is null, and the listener then
            // receives the text "null".
            override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                var str = e?.message
                System.out.println(str)
                Toast.makeText(applicationContext, str, Toast.LENGTH_SHORT).show()
                if (DataStore.instance.registerListener != null) {
                    DataStore.instance.registerListener!!.registerError(str.toString())
                }
            }
            override fun onResponse(response: String?, id: Int) {
                val jsonobj = JSONTokener(response).nextValue() as JSONObject
                val code = jsonobj.getInt("code")

                if (code == 1) {
                    // A success body must contain result.game_token; otherwise getJSONObject or
                    // getString throws.
                    var gameToken = jsonobj.getJSONObject("result").getString("game_token")
                    val sp = getSharedPreferences("pangusdk", Context.MODE_PRIVATE)
                    val edit = sp.edit()
                    edit.putString("token", gameToken)
                    edit.apply()
                    PanguSdk.instance.registerEvent()
                    PanguSdk.instance.setGameToken(gameToken, response)
                    if (DataStore.instance.registerListener != null) {
                        DataStore.instance.registerListener!!.registerSuccess(response!!)
                    }
                    // The page's global onRegister function receives the raw response, but only
                    // when the SDK holds a WebView.
                    if (PanguSdk.instance.webView != null) {
                        // Pass the response as an escaped JS string literal
                        PanguSdk.instance.webView!!.evaluateJavascript("javascript:onRegister(${JSONObject.quote(response)})") {}
                    }
                    if (isRandom) {
                        val intent = Intent(applicationContext, AccountActivity::class.java)
                        startActivity(intent)
                    }
                    finish()
                } else {
                    // For any code other than 1, only the server's msg is shown. The register
                    // listener is not called and the screen stays open.
                    Toast.makeText(applicationContext, jsonobj.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
