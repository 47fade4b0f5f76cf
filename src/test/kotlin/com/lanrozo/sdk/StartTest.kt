package com.lanrozo.sdk

import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.PrivacyActivity
import com.app.gamesdkkottin.R
import com.zenrolor.yyjh.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : SdkTestBase() {
    @Test
    fun firstRunAsksPrivacyThenLogsIn() {
        open(MainActivity::class.java)
        val privacy = openStarted(PrivacyActivity::class.java)
        click(privacy, R.id.btn_accept)
        assertFalse(prefs().getBoolean("firstTime", true))
        assertTrue(privacy.isFinishing)
        openStarted(LoginActivity::class.java)
    }
}
