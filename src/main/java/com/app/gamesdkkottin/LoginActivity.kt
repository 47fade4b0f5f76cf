/*
 * Runs the SDK login screen, which offers account login, device login and, optionally, Google
 * sign-in. Each option sends its credentials through PanguSdk with a StringCallback. A successful
 * reply is parsed for result.game_token. That token is handed to PanguSdk and saved as "token" in
 * the "pangusdk" preferences, and the raw reply is passed to DataStore's loginListener. Failures
 * go to loginError instead. The activity finishes after most outcomes and also whenever it stops,
 * so it never stays behind other screens.
 */
package com.app.gamesdkkottin

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.lanrozo.sdk.PanguSdk
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import org.json.JSONObject
import org.json.JSONTokener

class LoginActivity : BaseActivity() {

    /**
     * Time of the last back press in milliseconds; because it starts at 0, the first press always
     * shows the exit hint.
     */
    private var back_pressed: Long = 0
    private val TIME_DELAY = 2000
    private var edusername: EditText? = null
    private var edpsw: EditText? = null
    private var username: String? = null
    private var password: String? = null
    private var registerBtn: Button? = null
    private var layout: LinearLayout? = null
    private var login_view: View? = null
    private var logintext: Button? = null
    private var deviceLoginBtn: TextView? = null

    /**
     * Points at this activity, so code inside the callback objects below can reach toasts and the
     * content resolver without the callback's own this.
     */
    var context: Context = this


    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Any time the screen leaves view it is destroyed, so coming back needs a fresh launch.
     */
    override fun onStop() {
        super.onStop()

        finish()
    }

    override fun onBackPressed() {
        // Exit needs two presses within 2000 ms: a press at 10000 followed by one at 11500 gives
        // 12000 > 11500, so the process exits; a second press at 12500 shows the hint again.
        if (back_pressed + TIME_DELAY > System.currentTimeMillis())
            System.exit(0)
        else
            Toast.makeText(
                baseContext,
                getString(R.string.exit_hint), Toast.LENGTH_SHORT
            ).show()
        // Recorded in both branches, so each slow press restarts the two-second window.
        back_pressed = System.currentTimeMillis()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initview()
        // Asks for the email scope on top of default sign-in; the client uses the application
        // context of PanguSdk's activity, which must already be set or the !! throws.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient =
            GoogleSignIn.getClient(PanguSdk.instance.activity!!.applicationContext, gso)
        // Clears any cached Google account so the next sign-in shows account selection instead of
        // silently reusing the last one.
        signOut()
    }


    private var googleLoginBtn: SignInButton? = null
    private fun initview() {
        registerBtn = findViewById(R.id.tv_try)
        googleLoginBtn = findViewById(R.id.sign_in_button)
        // Only when Google login is enabled does the container grow and the button appear; the
        // sizes are dp scaled by density, so at density 2.0 the layout becomes 660 px high and 600
        // px wide.
        if (PanguSdk.instance.googleLogin) {
            layout = findViewById<LinearLayout>(R.id.layout)
            var layoutParams = layout!!.layoutParams
            val scale: Float = resources.displayMetrics.density
            layoutParams.height = (330 * scale).toInt()
            layoutParams.width = (300 * scale).toInt()
            layout!!.layoutParams = layoutParams
            googleLoginBtn!!.visibility = View.VISIBLE
        }

        edusername = findViewById(R.id.et_user_name)
        edpsw = findViewById(R.id.et_user_psd)
        logintext = findViewById(R.id.tv_login)
        deviceLoginBtn = findViewById(R.id.ll_register)
        login_view = findViewById(R.id.login_view)
        // Registration replaces this screen rather than stacking above it.
        registerBtn!!.setOnClickListener {
            startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            finish()

        }
        logintext!!.setOnClickListener {
            username = edusername!!.text.toString()
            password = edpsw!!.text.toString()

            // isEmpty is true for both null and "", so blank fields never reach the server.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                Toast.makeText(context, getString(R.string.login_hint), Toast.LENGTH_LONG)
                    .show()
            } else {
                toLogin(username!!, password!!)
            }
        }
        googleLoginBtn!!.setSize(SignInButton.SIZE_STANDARD)
        googleLoginBtn!!.setOnClickListener {
            signIn()
        }

        deviceLoginBtn!!.setOnClickListener {
            // The device's ANDROID_ID serves as the identifier for device login.
            PanguSdk.instance.deviceLogin(android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ), object : StringCallback() {

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    println(e?.message)
                    // On a transport error the listener gets the message, but this path leaves the
                    // screen open.
                    DataStore.instance.loginListener?.loginError(e?.message.toString())
                }

                override fun onResponse(response: String?, id: Int) {
                    try {
                        // Expects a JSON object holding result.game_token; a non-object body or a
                        // missing key throws and lands in the catch.
                        val json = JSONTokener(response).nextValue() as JSONObject
                        val result = json.getJSONObject("result")
                        val token = result.getString("game_token")
                        val preferences =
                            getSharedPreferences("pangusdk", MODE_PRIVATE)
                        val editor = preferences.edit()
                        editor.putString("token", token)
                        editor.apply()
                        PanguSdk.instance.setGameToken(token, response)
                        DataStore.instance.loginListener?.loginSuccess(response!!)
                    } catch (e: Exception) {
                        Log.e("login", e.message.toString())
                        // The raw reply is preferred over the exception message, so the listener
                        // sees what the server sent whenever there was a body.
                        DataStore.instance.loginListener?.loginError(response ?: e.message.toString())
                    } finally {
                        // Closes the screen whether parsing succeeded or failed.
                        finish()
                    }
                }
            })
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result of the request started by signIn is handled.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Turns a finished Google sign-in task into a thirdLogin call carrying the account id; on
     * success the token is stored as on the other paths, and every callback outcome finishes the
     * activity.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in did not succeed, which skips thirdLogin
            // entirely and leaves the screen open with no listener call.
            val account = completedTask.getResult(ApiException::class.java)
            //谷歌登录返回
            PanguSdk.instance.thirdLogin(
                account.id.toString(),
                "5",
                object : StringCallback() {

                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        println(e?.message)
                        DataStore.instance.loginListener?.loginError(e?.message.toString());
                        finish()
                    }

                    override fun onResponse(response: String?, id: Int) {
                        try {
                            val json = JSONTokener(response).nextValue() as JSONObject
                            val result = json.getJSONObject("result")
                            val token = result.getString("game_token")
                            PanguSdk.instance.setGameToken(token, response)
                            val preferences =
                                getSharedPreferences("pangusdk", MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.putString("token", token)
                            editor.apply()
                            DataStore.instance.loginListener?.loginSuccess(response!!)
                        } catch (e: Exception) {
                            Log.e("login", e.message.toString())
                            DataStore.instance.loginListener?.loginError(response ?: e.message.toString())
                        } finally {
                            finish()
                        }

                    }
                })

        }  catch (e: ApiException) { // Sign-in failure is ignored.
        }
    }


    /**
     * Request code shared by signIn and onActivityResult; both must use the same value for the
     * result to be recognised.
     */
    private val RC_SIGN_IN = 9001
    private fun signIn() {
        val signInIntent: Intent = mGoogleSignInClient!!.getSignInIntent()
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun signOut() {
        mGoogleSignInClient!!.signOut()
            .addOnCompleteListener(this) {
            }
    }


    /**
     * Sends the typed credentials; a reply without a result object is treated as a rejection to
     * show the user, not as an error for the listener.
     */
    private fun toLogin(username: String, password: String) {
        PanguSdk.instance.userLogin(username, password, object : StringCallback() {

            override fun onError(call: Call?, e: Exception?, id: Int) {
                println(e?.message)
                DataStore.instance.loginListener?.loginError(e?.message.toString());
                finish()

            }

            override fun onResponse(response: String?, id: Int) {
                try {
                    val json = JSONTokener(response).nextValue() as JSONObject
                    val result = json.optJSONObject("result")
                    if (result == null) {
                        // Shows the server's msg over PanguSdk's activity and over this screen,
                        // then returns without notifying the listener or finishing, which leaves
                        // the form open for another try.
                        Toast.makeText(PanguSdk.instance.activity, json.optString("msg"), Toast.LENGTH_LONG).show()
                        Toast.makeText(context, json.optString("msg"), Toast.LENGTH_LONG).show()
                        return
                    }

                    // optString means a missing game_token does not throw here, unlike the device
                    // and Google paths, which use getString.
                    val token = result.optString("game_token")
                    PanguSdk.instance.setGameToken(token, response)

                    val preferences =
                        getSharedPreferences("pangusdk", MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.putString("token", token)
                    editor.apply()
                    DataStore.instance.loginListener?.loginSuccess(response!!)
                    finish()
                } catch (e: Exception) {
                    Log.e("login", e.message.toString())
                    // Only the exception message is reported here, not the raw reply as on the
                    // other paths.
                    DataStore.instance.loginListener?.loginError(e.message.toString())
                    finish()
                }
            }
        })
    }
}
