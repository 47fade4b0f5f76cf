/*
 * Tests of the floating widget and its panel. The widget attaches to the current activity's decor
 * view, opens the panel when its logo is clicked, follows vertical drags, and disappears when
 * hidden or when the SDK's context changes. The panel tests cover a logged-in player (name,
 * support, logout, account deletion) and a guest (login, close, hide).
 */
package com.lanrozo.sdk

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.app.gamesdkkottin.FloatActivity
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.SupportActivity
import com.app.gamesdkkottin.WebViewActivity
import com.lzf.easyfloat.EasyFloat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class FloatTest : SdkTestBase() {
    /**
     * Widgets are found as decor-view children that contain the logo view, so a duplicate widget
     * would show up as a second entry.
     */
    private fun floats() = (sdk.activity!!.window.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).map { decor.getChildAt(it) }.filter { it.findViewById<View>(R.id.iv_logo) != null }
    }

    /**
     * Builds a single-pointer event at x 40 and the given y and dispatches it straight to the
     * widget.
     */
    private fun touch(view: View, action: Int, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 40f, y, 0))

    @Test
    fun floatShowsOnceOpensPanelDragsAndHides() {
        launch()
        openStarted(LoginActivity::class.java)
        sdk.showFloatWidget()
        // Showing the widget twice must still leave exactly one.
        sdk.showFloatWidget()
        val float = floats().single()
        // A click on the background does nothing; only the logo opens the panel, and nothing else
        // is started after it.
        float.findViewById<View>(R.id.bg).performClick()
        float.findViewById<View>(R.id.iv_logo).performClick()
        openStarted(FloatActivity::class.java)
        assertNull(nextStarted())

        // Dragging from y 300 to 420 leaves the widget at 420, copies that y into sdk.y, and keeps
        // translationX at 0.
        touch(float, MotionEvent.ACTION_DOWN, 300f)
        touch(float, MotionEvent.ACTION_MOVE, 420f)
        touch(float, MotionEvent.ACTION_UP, 420f)
        assertEquals(420f, float.y, 0.1f)
        assertEquals(float.y, sdk.y, 0.1f)
        assertEquals(0f, float.translationX, 0.1f)

        sdk.hideFloatWidget()
        // Once hidden, the widget is not brought back by another showFloatWidget call.
        sdk.showFloatWidget()
        assertTrue(floats().isEmpty())
        assertFalse(EasyFloat.isShow())
    }

    @Test
    fun newContextDismissesFloat() {
        launch()
        sdk.showFloatWidget()
        val first = sdk.activity!!
        // Switching to another activity dismisses the widget, and switching back to the first
        // activity does not restore it.
        sdk.setContext(open(LoginActivity::class.java))
        assertFalse(EasyFloat.isShow())
        sdk.setContext(first)
        assertTrue(floats().isEmpty())
    }

    @Test
    fun panelForPlayerShowsNameServiceLogoutAndDeletesAccount() {
        loginAs()
        openStarted(WebViewActivity::class.java)
        val panel = open(FloatActivity::class.java)
        assertTrue(sdk.isFloatingShow)
        assertEquals("alice", text(panel, R.id.textView))
        // Service opens the support screen; logout closes the panel, clears the login state and
        // opens the login screen.
        click(panel, R.id.tv_service)
        openStarted(SupportActivity::class.java)
        click(panel, R.id.tv_logout)
        assertTrue(panel.isFinishing)
        assertFalse(sdk.isLogin)
        openStarted(LoginActivity::class.java)

        // register returns the new token; setting it and isLogin by hand makes the panel treat
        // carol as logged in without going through the login screen.
        val token = register("carol", "pw")
        sdk.token = token
        sdk.isLogin = true
        val again = open(FloatActivity::class.java)
        // A base that lands on the pay page: the deletion is answered with HTML, not JSON.
        sdk.setBaseUrl(server.base + "/game/pay?orderId=&to=")
        click(again, R.id.tv_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the request to reach the pay page, then gives the HTML answer time to be
        // handled; the user must still be logged in afterwards.
        waitUntil { server.requests.any { it.path == "/game/pay" } }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sdk.isLogin)
        sdk.setBaseUrl(server.base)
        // With the real base URL, confirming deletion removes the account, clears the saved token
        // and opens the login screen.
        click(again, R.id.tv_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "账号已注销" }
        assertTrue(server.users.values.none { it.username == "carol" })
        assertNull(prefs().getString("token", null))
        openStarted(LoginActivity::class.java)
    }

    @Test
    fun panelForGuestOffersLoginAndClosesOrHides() {
        launch()
        openStarted(LoginActivity::class.java)
        val panel = open(FloatActivity::class.java)
        // A guest sees the no-login text and no logout button.
        assertEquals(panel.getString(R.string.no_login), text(panel, R.id.textView))
        assertEquals(View.GONE, panel.findViewById<View>(R.id.tv_logout).visibility)
        click(panel, R.id.tv_login)
        assertTrue(panel.isFinishing)
        openStarted(LoginActivity::class.java)
        val closing = open(FloatActivity::class.java)
        click(closing, R.id.tv_close)
        assertTrue(closing.isFinishing)
        val hiding = open(FloatActivity::class.java)
        // Hide closes the panel and also sets sdk.isHide.
        click(hiding, R.id.tv_hide)
        assertTrue(hiding.isFinishing && sdk.isHide)
    }
}
