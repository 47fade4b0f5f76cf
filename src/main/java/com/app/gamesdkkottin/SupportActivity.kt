/*
 * Shows a support screen that lists the contact channels held by the PanguSdk singleton, and
 * closes when its close text is tapped. onCreate inflates the layout before initview runs, because
 * initview looks up both text views by id and they would not be found before setContentView.
 * onDestroy resets the SDK's isFloatingShow flag.
 */
package com.app.gamesdkkottin

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.lanrozo.sdk.PanguSdk

class SupportActivity : BaseActivity() {
    private var spText: TextView? = null
    private var closeText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        initview()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the SDK's isFloatingShow flag whenever this screen is destroyed, including after
        // finish() from the close button.
        PanguSdk.getInstance().isFloatingShow = false
    }

    private fun initview() {
        Log.i("support", "ServiceLine:" + PanguSdk.getInstance().serviceLine)
        spText = findViewById(R.id.textView)
        // Each channel with a non-empty value adds one line made of its string-resource label, the
        // value and a newline, while an empty channel adds nothing. For example, if only serviceQQ
        // and serviceTEL are set, the text has two lines with QQ first. If all six are empty, the
        // view shows an empty string.
        var str = ""
        str += (if (PanguSdk.getInstance().serviceWX.isEmpty()) "" else getString(R.string.wechat) + PanguSdk.getInstance().serviceWX + "\n")
        str += (if (PanguSdk.getInstance().serviceQQ.isEmpty()) "" else getString(R.string.qq) + PanguSdk.getInstance().serviceQQ + "\n")
        str += (if (PanguSdk.getInstance().serviceFB.isEmpty()) "" else getString(R.string.facebook) + PanguSdk.getInstance().serviceFB + "\n")
        str += (if (PanguSdk.getInstance().serviceDiscord.isEmpty()) "" else getString(R.string.discord) + PanguSdk.getInstance().serviceDiscord + "\n")
        str += (if (PanguSdk.getInstance().serviceLine.isEmpty()) "" else getString(R.string.line) + PanguSdk.getInstance().serviceLine + "\n")
        str += (if (PanguSdk.getInstance().serviceTEL.isEmpty()) "" else getString(R.string.tel) + PanguSdk.getInstance().serviceTEL + "\n")
        spText!!.text = str
        // The close view is looked up only here, so its click listener exists once initview has
        // run from onCreate.
        closeText = findViewById(R.id.tv_close)
        closeText!!.setOnClickListener{
            finish()
        }
    }
}
