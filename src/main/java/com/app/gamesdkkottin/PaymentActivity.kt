/*
 * Lets the user pick a payment method and opens PayActivity for the current order. When the
 * confirm button is pressed, it maps the checked radio button to a payType code and writes the
 * full pay URL into PanguSdk.instance.payUrl. It then starts PayActivity, which reads that field
 * in its onCreate, and closes itself.
 */
package com.app.gamesdkkottin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.RadioGroup

import com.lanrozo.sdk.PanguSdk

class PaymentActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        val btn = findViewById<Button>(R.id.button)
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        val close_btn = findViewById<Button>(R.id.close_btn)
        close_btn.setOnClickListener{
            finish()
        }
        btn.setOnClickListener{
            // Only R.id.radioButton maps to "3". Every other id, including -1 when nothing is
            // checked, maps to "4".
            val type = when(radioGroup.checkedRadioButtonId) {
                R.id.radioButton -> "3"
                else -> "4"
            }
            val paystr = when(radioGroup.checkedRadioButtonId) {
                R.id.radioButton -> getString(R.string.wechatpay)
                else -> getString(R.string.alipay)
            }
            Log.i("pay",paystr)
            // Example: orderId 123 with the first radio button checked gives
            // PAY_URL?orderId=123&payType=3.
            PanguSdk.instance.payUrl = PanguhyConfig.PAY_URL + "?orderId=" + PanguSdk.instance.orderId + "&payType=" + type
            startActivity(Intent(this, PayActivity::class.java))
            finish()
        }
    }
}
