/*
 * Shows a consent text that links to the user agreement and the privacy policy, and records the
 * user's choice. The device language picks English for "en" and Chinese for anything else. In both
 * texts the agreement title links to PanguSdk.instance.tacUrl and the policy title to
 * PanguSdk.instance.privacyUrl. Accepting stores firstTime = false in the "pangusdk" preferences,
 * calls the startup listener if one is set, and closes the screen. Declining closes the task's
 * activities with finishAffinity.
 */
package com.app.gamesdkkottin

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.lanrozo.sdk.PanguSdk

import java.util.Locale

class PrivacyActivity:BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        val textView = findViewById<TextView>(R.id.content);
        var contentText: SpannableString? = null
        // Locale.getDefault().language is the bare language code, so en-US and en-GB both give
        // "en" and get the English text. Any other language, for example "fr", gets the Chinese
        // text.
        val language: String = Locale.getDefault().language
        // Both spans open their URL with ACTION_VIEW, so the system picks the handler. The URL is
        // read at click time, not when the screen is built.
        val privacyUrlSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url: String = PanguSdk.instance.privacyUrl
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }
        val tacUrlSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url: String = PanguSdk.instance.tacUrl
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }
        if(language == "en") {
            contentText = SpannableString("We will strictly follow the instructions of the \"User Agreement\" and \"Privacy Policy\" to ensure the security of your personal information. You can click to view, please be sure to read carefully, if you agree with the above user agreement and privacy policy, please click \"agree\" to start our service, click \"reject\" to exit the game.")
            // indexOf is case sensitive and returns the first match. Only the quoted "User
            // Agreement" is linked, not the later lowercase "user agreement". Spans are added only
            // when both titles are found.
            val indexOfUserAgreementStart: Int = contentText.toString().indexOf("User Agreement")
            val indexOfUserAgreementEnd: Int = indexOfUserAgreementStart + "User Agreement".length
            val indexOfPrivacyPolicyStart: Int = contentText.toString().indexOf("Privacy Policy")
            val indexOfPrivacyPolicyEnd: Int = indexOfPrivacyPolicyStart + "Privacy Policy".length
            if (indexOfUserAgreementStart != -1 && indexOfUserAgreementEnd != -1 && indexOfPrivacyPolicyStart != -1 && indexOfPrivacyPolicyEnd != -1) {
                contentText.setSpan(tacUrlSpan, indexOfUserAgreementStart, indexOfUserAgreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentText.setSpan(ForegroundColorSpan(Color.BLUE), indexOfUserAgreementStart, indexOfUserAgreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentText.setSpan(privacyUrlSpan, indexOfPrivacyPolicyStart, indexOfPrivacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentText.setSpan(ForegroundColorSpan(Color.BLUE), indexOfPrivacyPolicyStart, indexOfPrivacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Sets a 28 px text size on the whole English text. The null color arguments leave the
            // blue link colors in place. The Chinese branch sets no size, so the TextView's own
            // size applies there.
            contentText.setSpan(TextAppearanceSpan(null, Typeface.NORMAL, 28, null, null), 0, contentText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            contentText = SpannableString("我们将严格按照 《用户协议》 和 《隐私政策》 的说明，来保障您的个人信息安全。点击可以查看，请您务必审慎阅读，如您同意以上用户协议和隐私政策，请点击“同意”开始我们的服务，点击“拒绝”退出游戏。")
            // Each title appears twice in the Chinese text, and indexOf picks the first one,
            // inside the 《》 brackets.
            val start1 = contentText.indexOf("用户协议")
            val end1 = start1 + "用户协议".length
            val start2 = contentText.indexOf("隐私政策")
            val end2 = start2 + "隐私政策".length
            if (start1 != -1 && end1 != -1 && start2 != -1 && end2 != -1) {
                contentText.setSpan(tacUrlSpan, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentText.setSpan(ForegroundColorSpan(Color.BLUE), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentText.setSpan(privacyUrlSpan, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentText.setSpan(ForegroundColorSpan(Color.BLUE), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        textView.text = contentText
        // LinkMovementMethod passes taps on the TextView to the ClickableSpan objects. Without it
        // the links would not respond.
        textView.movementMethod = LinkMovementMethod.getInstance()
        val btn_decline = findViewById<Button>(R.id.btn_decline)
        btn_decline.setOnClickListener{
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity, not just this screen.
            finishAffinity()
        }
        val btn_accept = findViewById<Button>(R.id.btn_accept)
        btn_accept.setOnClickListener{
            val sp = applicationContext.getSharedPreferences("pangusdk", Context.MODE_PRIVATE)
            val edit: SharedPreferences.Editor = sp.edit()
            edit.putBoolean("firstTime", false)
            edit.apply()
            // The startup listener is optional.
            if(DataStore.instance.startupListener!=null){
                DataStore.instance.startupListener!!.onStartup()
            }
            this@PrivacyActivity.finish()
        }
    }
}
