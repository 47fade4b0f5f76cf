/*
 * Collects a real name and an ID number and submits them with PanguSdk.instance.realVerify.
 * onCreate calls initview, which binds the nullable view fields and sets the button handler before
 * any click can happen. Empty input only shows a toast and sends no request. The server's msg is
 * shown for every response, and the screen closes only when code is 1.
 */
package com.app.gamesdkkottin

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.lanrozo.sdk.PanguSdk
import com.zhy.http.okhttp.callback.StringCallback

import okhttp3.Call

import org.json.JSONObject
import org.json.JSONTokener

class RealnameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_realname)
        initview()

    }

    private var realname: EditText? = null
    private var realnameid: EditText? = null
    private var btn: Button? = null
    private fun initview() {
        realname = findViewById(R.id.et_realname)
        realnameid = findViewById(R.id.realname_id)
        btn = findViewById(R.id.button)
        btn!!.setOnClickListener {
            if (TextUtils.isEmpty(realname!!.text.toString()) || TextUtils.isEmpty(realnameid!!.text.toString())) {
                Toast.makeText(applicationContext, "不能为空", Toast.LENGTH_LONG).show()
            } else {
                PanguSdk.instance.realVerify(
                    realname!!.text.toString(),
                    realnameid!!.text.toString(),
                    object : StringCallback() {
                        // Failures are shown in a toast; the user stays on this screen.
                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            // e?.message.toString() gives the text "null" when there is no
                            // exception or no message.
                            var str = e?.message.toString()
                            System.out.println(str)
                            Toast.makeText(applicationContext, str, Toast.LENGTH_SHORT).show()
                        }

                        override fun onResponse(response: String?, id: Int) {
                            System.out.println(response)
                            // The body must be a JSON object holding msg and code; any other body
                            // makes the cast or the get calls throw.
                            val jsonobj = JSONTokener(response).nextValue() as JSONObject
                            val message = jsonobj.getString("msg")
                            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                            // Any code other than 1, for example 0, keeps the form open so the
                            // user can correct the input.
                            if (jsonobj.getInt("code") == 1) {
                                this@RealnameActivity.finish()
                            }
                        }
                    })
            }
        }
    }
}
