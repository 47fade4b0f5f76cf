/*
 * Shows a screen listing the SDK's randomUsername and randomPassword, each on its own line after
 * its label string, with a close control that finishes the activity. On destroy it clears the
 * SDK's isFloatingShow flag.
 */
package com.app.gamesdkkottin

import android.os.Bundle
import android.widget.TextView
import com.lanrozo.sdk.PanguSdk

class AccountActivity : BaseActivity() {

    private var spText:TextView?=null

    private var closeText:TextView?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        initview()

    }
    override fun onDestroy() {
        super.onDestroy()
        PanguSdk.instance.isFloatingShow=false

    }
    private fun initview(){
        spText  = findViewById(R.id.textView)

        val spStr = StringBuilder()
        // Each line is added only when its value is non-blank, so if both are blank the text view
        // is set to an empty string.
        if (!PanguSdk.instance.randomUsername.isNullOrBlank())
            spStr.append(getString(R.string.username)).append(PanguSdk.instance.randomUsername).append("\n")
        if (!PanguSdk.instance.randomPassword.isNullOrBlank())
            spStr.append(getString(R.string.password)).append(PanguSdk.instance.randomPassword).append("\n")
        spText!!.text = spStr.toString()


        closeText  = findViewById(R.id.tv_close)

        closeText!!.setOnClickListener{ finish() }
    }

}
