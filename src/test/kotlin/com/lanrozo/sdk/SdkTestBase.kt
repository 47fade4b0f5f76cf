/*
 * Shared harness for the Robolectric SDK tests. The helpers open activities by class or from the
 * last started intent, type into fields and click views, and read toasts, text and prefs.
 * waitUntil pumps the main looper while HTTP answers arrive on other threads. launch() and
 * loginAs() build the usual starting states, and the rest of each test continues from the screen
 * they leave started.
 */
package com.lanrozo.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.app.gamesdkkottin.DataStore
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.R
import com.lzf.easyfloat.EasyFloat
import com.zenrolor.yyjh.MainActivity
import com.zhy.http.okhttp.callback.StringCallback
import gameserver.GameServer
import okhttp3.Call
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each test: a fresh SDK and DataStore, the game server stand-in started and the SDK pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own GameServer and
     * its own user and order data.
     */
    val server = GameServer()
    /**
     * Read through PanguSdk.instance on every access, because the singleton is reset before each
     * test.
     */
    val sdk: PanguSdk get() = PanguSdk.instance
    /**
     * Names of the listener calls recorded by the launch() wrappers, in the order they happened.
     */
    val events = mutableListOf<String>()

    @Before
    fun startServer() {
        // Nulls the private static fields panguSdk and dataStore so that no SDK or DataStore state
        // survives from an earlier test.
        for ((cls, field) in listOf(PanguSdk::class.java to "panguSdk", DataStore::class.java to "dataStore")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Guest login sends this value as uuid; tests that need a different value overwrite it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        // Dismisses the float with tag "f" so a widget left over from an earlier test is not still
        // shown.
        EasyFloat.dismiss("f")
        PlayStore.reset()
        // Products that pay tests look up by price: id 1 priced 6 with gem_60, and id 2 priced 30
        // with gem_300.
        server.products.add(JSONObject().put("id", 1).put("name", "60 钻石").put("price", 6).put("googleIapId", "gem_60"))
        server.products.add(JSONObject().put("id", 2).put("name", "300 钻石").put("price", 30).put("googleIapId", "gem_300"))
        // start() returns the server's base URL, which every SDK request then goes to.
        sdk.setBaseUrl(server.start())
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds (the HTTP answers arrive from other threads). */
    fun waitUntil(condition: () -> Boolean) {
        // The deadline is five seconds from now; after it, the check fails and lists the path and
        // headers of every request seen, which shows how far the flow got.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out " + server.requests.map { it.path + it.headers } }
            // Runs queued main-thread work, such as callbacks posted from the HTTP threads, and
            // then sleeps briefly before testing the condition again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A private member of the SDK that a job waits for (products loaded, Play products queried). */
    fun sdkField(name: String): Any? = PanguSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.get(sdk)

    /**
     * The prefs file in which tests read and set the SDK's token, firstTime and isReviewed values.
     */
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("pangusdk", Context.MODE_PRIVATE)

    /**
     * Pops a started intent, so each call consumes one entry.
     */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** Opens the activity that the app started last; it must be of that class. */
    fun <T : Activity> openStarted(cls: Class<T>): T {
        val intent = nextStarted()
        check(intent?.component?.className == cls.name) { "started ${intent?.component?.className}, not ${cls.name}" }
        // The started intent is passed on so the activity sees any extras it carries.
        return open(cls, intent)
    }

    /** The launcher past the privacy screen, its login and register listeners wrapped to record what they are told. */
    fun launch(): MainActivity {
        // firstTime false marks consent as given, so showPrivacy goes on without showing the
        // privacy screen.
        prefs().edit().putBoolean("firstTime", false).commit()
        // The activity is only created at this point, so the listeners set in
        // MainActivity.onCreate exist and can be wrapped before start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        // The launcher's login listener, which must exist; the wrapper still calls it on success
        // so the game opens.
        val startGame = DataStore.instance.loginListener!!
        sdk.setLoginListener(object : LoginListener {
            override fun loginSuccess(data: String) = startGame.loginSuccess(data).also { events += "loginSuccess" }
            // Errors are only recorded, matching the launcher's own handler, which does nothing.
            override fun loginError(data: String) { events += "loginError" }
        })
        // This may be null, in which case the wrapper only records the event.
        val startAfterRegister = DataStore.instance.registerListener
        sdk.setRegisterListener(object : RegisterListener {
            override fun registerSuccess(data: String) { startAfterRegister?.registerSuccess(data); events += "registerSuccess" }
            override fun registerError(data: String) { events += "registerError" }
        })
        return main.start().resume().visible().get()
    }

    fun type(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Registers the user on the server; returns its token. */
    fun register(name: String = "alice", password: String = "secret"): String {
        var answer: String? = null
        sdk.register(name, password, object : StringCallback() {
            // Any network failure during registration fails the test.
            override fun onError(call: Call?, e: Exception?, id: Int) = throw AssertionError(e)
            override fun onResponse(response: String?, id: Int) { answer = response }
        })
        waitUntil { answer != null }
        // The token sits at result.game_token in the registration answer.
        return JSONObject(answer!!).getJSONObject("result").getString("game_token")
    }

    /** Registers a user, then logs in as it through the launcher's login screen; returns that screen. */
    fun loginAs(name: String = "alice", password: String = "secret"): LoginActivity {
        // The account is created directly through the SDK, without the register screen.
        register(name, password)
        launch()
        val login = openStarted(LoginActivity::class.java)
        type(login, R.id.et_user_name to name, R.id.et_user_psd to password)
        click(login, R.id.tv_login)
        // Waits for both the login event and the product list fetched after login, so callers
        // start from a fully loaded session.
        waitUntil { events.isNotEmpty() && sdkField("productList") != null }
        return login
    }
}
