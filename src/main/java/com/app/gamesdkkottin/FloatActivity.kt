/*
 * Runs a floating menu screen whose controls depend on whether the SDK reports a logged-in user.
 * It sets the SDK's isFloatingShow flag on create and clears it on destroy. When logged in, it
 * shows the nickname, a support entry that opens SupportActivity, and a logout control; otherwise
 * it shows a not-logged-in label and a login control. Hide, close and a confirmed account deletion
 * are wired in both states.
 */
package com.app.gamesdkkottin

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.lanrozo.sdk.PanguSdk
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import org.json.JSONObject
import org.json.JSONTokener

class FloatActivity : BaseActivity() {

    private var spText: Button? = null
    private var deleteText: Button? = null
    private var loginText: Button? = null
    private var logoutText: Button? = null
    private var closeText: Button? = null
    private var hideText: Button? = null
    private var userText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PanguSdk.instance.isFloatingShow=true
        setContentView(R.layout.activity_float)
        initview()
    }
    override fun onDestroy() {
        super.onDestroy()
        PanguSdk.instance.isFloatingShow=false

    }
    private fun initview(){
        spText  = findViewById(R.id.tv_service)
        deleteText  = findViewById(R.id.tv_delete)
        userText  = findViewById(R.id.textView)
        loginText  = findViewById(R.id.tv_login)
        logoutText  = findViewById(R.id.tv_logout)
        closeText  = findViewById(R.id.tv_close)
        hideText  = findViewById(R.id.tv_hide)
        hideText!!.setOnClickListener{
            PanguSdk.instance.hideFloatWidget()
            finish() }

        deleteText!!.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.delete))
            builder.setMessage(R.string.confirm_delete)
            // On confirm the delete request is sent and the activity finishes at once without
            // waiting for the reply; the callback still runs later and shows its toast through the
            // application context.
            builder.setPositiveButton(R.string.confirm) { _, _ ->

                PanguSdk.instance.deleteAccount(object : StringCallback() {
                    override fun onResponse(response: String?, id: Int) {

                        println(response)
                        // If the reply does not parse to a JSON object, the callback returns with
                        // no toast and no logout.
                        val jsonObject =
                                JSONTokener(response).nextValue() as? JSONObject ?: return
                        val msg = jsonObject.optString("msg")
                        Toast.makeText(applicationContext,msg,Toast.LENGTH_SHORT).show()


                        //删除成功自动退出账号
                        if (jsonObject.optInt("code") == 1) {
                            // Only code 1 triggers logout; optInt yields 0 when code is missing or
                            // not numeric, so such replies leave the session as is.
                            PanguSdk.instance.logout()
                            finish()
                        }
                    }
                    // Failures are only printed, with no message to the user.
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        println(e?.message)
                    }
                })

                    finish()
            }

            builder.setNegativeButton(R.string.cancel) { _, _ -> }

            builder.show()
        }
        closeText!!.setOnClickListener { finish() }

        // Login state is read once here, so the controls do not change if it changes while this
        // screen is open.
        if (PanguSdk.instance.isLogin){
            spText!!.setOnClickListener { startActivity(Intent(this, SupportActivity::class.java)) }
            spText!!.visibility = View.VISIBLE
            logoutText!!.visibility = View.VISIBLE
            loginText!!.visibility = View.GONE
            userText!!.text = PanguSdk.instance.nickName
            logoutText!!.setOnClickListener {
                PanguSdk.instance.logout()
                finish()
            }
        }else{
            spText!!.visibility = View.GONE
            logoutText!!.visibility = View.GONE
            loginText!!.visibility = View.VISIBLE
            userText!!.text = getString(R.string.no_login)
            // Finishes this screen before asking the SDK to start login.
            loginText!!.setOnClickListener { finish();PanguSdk.instance.login() }
        }




    }

}
