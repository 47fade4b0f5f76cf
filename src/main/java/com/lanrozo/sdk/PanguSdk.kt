/*
 * Connects a host game to a backend, AppsFlyer, Play in-app ratings, a draggable floating widget
 * and Google Play Billing, through one shared instance that a native Activity or a WebView page
 * (via @JavascriptInterface) can call. setContext must run first, because nearly every method
 * dereferences activity with !!. login either opens LoginActivity or posts the stored token; a
 * successful login reaches setGameToken, which stores session fields and then loads the remote
 * config and the product list, and the product list leads into billingSetup. pay creates a backend
 * order and then starts either the Google billing flow or a payment page. Purchase results are
 * consumed and reported back to the backend. Every request carries the shared id, locale and,
 * after login, token as headers, and orderId ties the latest order to the purchase reports.
 */
package com.lanrozo.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.LocaleList
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.app.gamesdkkottin.DataStore
import com.app.gamesdkkottin.FloatActivity
import com.app.gamesdkkottin.LoginActivity
import com.app.gamesdkkottin.PanguhyConfig
import com.app.gamesdkkottin.PayActivity
import com.app.gamesdkkottin.PaymentActivity
import com.app.gamesdkkottin.PrivacyActivity
import com.app.gamesdkkottin.R
import com.app.gamesdkkottin.RealnameActivity
import com.app.gamesdkkottin.WebViewActivity
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.common.collect.ImmutableList
import com.google.gson.Gson
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.enums.SidePattern
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Private constructor, so callers reach the single shared object through getInstance() or
 * instance.
 */
class PanguSdk private constructor() {
    companion object {
        /**
         * Created when the companion loads, and never set back to null in this class, so the
         * locked branch in getInstance does not build a second object.
         */
        private var panguSdk: PanguSdk? = PanguSdk()
        /**
         * Double-checked locking on the class monitor, so concurrent first callers get the same
         * object if the field is ever null.
         */
        fun getInstance(): PanguSdk {
            if (panguSdk == null) {
                synchronized(PanguSdk::class.java) {
                    if (panguSdk == null) {
                        panguSdk = PanguSdk()
                    }
                }
            }
            return panguSdk!!
        }

        val instance: PanguSdk @JvmName("instance") get() = getInstance()
    }

    /**
     * Sent as the "pgcid" form parameter on register, device login, third-party login and order
     * creation.
     */
    internal var pgCid = "2"
    /**
     * Set to true by a tap on the floating widget, so repeated taps do not stack FloatActivity
     * instances while it is true.
     */
    internal var isFloatingShow: Boolean = false
    /**
     * Sent as the "locale" header on every request; login() overwrites it with the device language
     * tag before it talks to the server.
     */
    internal var locale = "zh-CN"
    internal var privacyUrl = ""
    internal var tacUrl = ""
    /**
     * Holds the order id returned by the create-order call in pay; confirmGoogleOrder and
     * updateGoogleOrder send this field.
     */
    internal var orderId = ""
    internal var gameUserId = ""
    /**
     * The three share fields are nullable because getConfig reads them through
     * optJSONObject("share")?.optString, which yields null when the share object is missing.
     */
    internal var shareText: String? = ""
    internal var shareUrl: String? = ""
    internal var shareTitle: String? = ""
    /**
     * Chosen by getConfig ("google_pay" equal to 1); pay uses it to pick between the Google
     * billing flow and PayActivity, and it sets the payType parameter.
     */
    internal var isGooglePay: Boolean = false
    internal var isAmazonPay: Boolean = false
    internal var isReviewEnable = false
    internal var googleLogin = false
    /**
     * Minutes to wait before the rating prompt; getConfig turns it into milliseconds for the
     * timer.
     */
    internal var reviewTime: Int = 0
    /**
     * The service contact fields come from config via optString, which gives an empty string when
     * a key is absent.
     */
    internal var serviceWX: String = ""
    internal var randomUsername: String = ""
    internal var randomPassword: String = ""
    internal var serviceQQ: String = ""
    internal var serviceFB: String = ""
    internal var serviceDiscord: String = ""
    internal var serviceLine: String = ""
    internal var serviceTEL: String = ""
    /**
     * True after setGameToken, false after logout; canShowLogin reads it.
     */
    internal var isLogin = false
    /**
     * Copied from game_user.realVerify at login; init opens the real-name screen only while this
     * is 0 and the server asks for it.
     */
    internal var isRealVerify = 0
    /**
     * The current host Activity; used for intents, preferences and contexts, mostly with !!, so
     * calls made before setContext throw.
     */
    internal var activity: Activity? = null
    internal var nickName = ""
    /**
     * Loaded from the "pangusdk" preferences by login() and replaced by setGameToken; sent as the
     * "game_token" header, and null until one of them sets it.
     */
    internal var token: String? = null
    internal var needRealAndroid = 0
    internal var gameSign = ""
    /**
     * The pay flow overwrites this with the payment page address plus the order id before opening
     * PayActivity.
     */
    internal var payUrl = "https://pay.example/cmd/"
    /**
     * Taken from the login response; startGame refuses to run while it is blank.
     */
    internal var gameUrl = ""
    internal var orientation = 1
    /**
     * Once hideFloatWidget sets it, showFloatWidget returns early; nothing in this class sets it
     * back to false.
     */
    internal var isHide = false
    /**
     * Assigned by the host; init and the JS uploadRole report results to the page through it, and
     * logout blanks it.
     */
    var webView: WebView? = null

    /**
     * The game id sent as the "game_id" header on every request.
     */
    internal var id = "5"

    fun setGameId(id: String) {
        this@PanguSdk.id = id
    }

    fun setPrivacyUrl(url: String) {
        this@PanguSdk.privacyUrl = url
    }

    fun setTacUrl(url: String) {
        this@PanguSdk.tacUrl = url
    }

    /**
     * Stores the value and applies it at once as the Activity's requestedOrientation, so
     * setContext must have run before this call.
     */
    fun setOrientation(value: Int) {
        this@PanguSdk.orientation = value
        val activity = this@PanguSdk.activity!!
        activity.requestedOrientation = value
    }

    fun setBaseUrl(url: String) {
        PanguhyConfig.BASE_URL = url
    }

    fun enableGoogleLogin() {
        this@PanguSdk.googleLogin = true
    }


    fun setPGCid(pgcid: String) {
        this@PanguSdk.pgCid = pgcid
    }

    /**
     * On API 24 and up it takes the first entry of the user's locale list, below that the default
     * Locale; both give a BCP 47 tag such as "zh-CN", the same shape as the locale default.
     */
    private fun getCurrentLanguage(): String {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            LocaleList.getDefault().get(0).toLanguageTag()
        } else {
            java.util.Locale.getDefault().toLanguageTag()
        }
    }

    //广告点击事件回传
    fun adClickEvent() {
        // The AppsFlyer event methods all send an empty value map with the application context;
        // success and failure are only logged, and nothing is returned to the caller.
        val eventValues: MutableMap<String, Any> = HashMap()
        val activity = this@PanguSdk.activity!!
        AppsFlyerLib.getInstance().logEvent(
            activity.applicationContext,
            "af_ad_click",
            eventValues,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(LOG_TAG, "广告点击事件发送成功")
                }

                override fun onError(code: Int, description: String) {
                    Log.d(LOG_TAG, "Event failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
                }
            })
    }

    //广告浏览事件
    fun adViewEvent() {
        val eventValues: MutableMap<String, Any> = HashMap()
        val activity = this@PanguSdk.activity!!
        AppsFlyerLib.getInstance().logEvent(
            activity.applicationContext,
            "af_ad_view",
            eventValues,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(LOG_TAG, "广告浏览事件发送成功")
                }

                override fun onError(code: Int, description: String) {
                    Log.d(LOG_TAG, "Event failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
                }
            })
    }

    //注册事件回传
    fun registerEvent() {
        // Not called in this class; the host decides when to send the registration event.
        val eventValues: MutableMap<String, Any> = HashMap()
        val activity = this@PanguSdk.activity!!
        AppsFlyerLib.getInstance().logEvent(
            activity.applicationContext,
            "af_complete_registration",
            eventValues,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(LOG_TAG, "注册事件发送成功")
                }

                override fun onError(code: Int, description: String) {
                    Log.d(LOG_TAG, "Event failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
                }
            })
    }

    //登录事件回传
    fun loginEvent() {
        // Called from setGameToken, so it fires once for each successful login.
        val eventValues: MutableMap<String, Any> = HashMap()
        val activity = this@PanguSdk.activity!!
        AppsFlyerLib.getInstance().logEvent(
            activity.applicationContext,
            "af_login",
            eventValues,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(LOG_TAG, "登录事件发送成功")
                }

                override fun onError(code: Int, description: String) {
                    Log.d(LOG_TAG, "Event failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
                }
            })
    }

    //结账事件回传
    fun checkoutEvent() {
        // Called at the start of pay, before the order request, so it is logged even when order
        // creation fails.
        val eventValues: MutableMap<String, Any> = HashMap()
        val activity = this@PanguSdk.activity!!
        AppsFlyerLib.getInstance().logEvent(
            activity.applicationContext,
            "af_initiated_checkout",
            eventValues,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(LOG_TAG, "发起结账事件发送成功")
                }

                override fun onError(code: Int, description: String) {
                    Log.d(LOG_TAG, "Event failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
                }
            })
    }

    //AppsFlyer初始化
    fun setDevKey(devKey: String) {
        // init must run before start with the same dev key; both use the Activity's application
        // context, so setContext has to come first.
        AppsFlyerLib.getInstance().init(devKey, null, activity!!.applicationContext)
        AppsFlyerLib.getInstance().start(activity!!.applicationContext, devKey, object :
            AppsFlyerRequestListener {
            override fun onSuccess() {
                Log.d(LOG_TAG, "Launch sent successfully")
            }

            override fun onError(code: Int, description: String) {
                Log.d(LOG_TAG, "Launch failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
            }
        })
        //设置用户ID
        AppsFlyerLib.getInstance().setCustomerUserId(
            Settings.Secure.getString(
                activity!!.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
    }

    /**
     * Last vertical position of the floating widget; drag and dragEnd update it, and
     * showFloatWidget uses it, so the widget comes back at the height where it was left.
     */
    internal var y: Float = 300f

    val LOG_TAG = "AppsFlyer"

    /**
     * Single entry point for the page: data must be a JSON object with a "type" string and, for
     * init, pay and uploadRole, a "json" object. For example, {"type":"pgoo_pay","json":{...}}
     * re-serializes the inner object and hands it to createOrder. A non-object payload fails the
     * cast, a missing "type" throws JSONException, and unknown types do nothing.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun postMessage(data: String) {
        val js = JSONTokener(data).nextValue() as JSONObject
        println(js)
        when (js.getString("type")) {
            "pgoo_init" -> {
                println("初始化")
                init(js.getJSONObject("json").toString())
            }

            "pgoo_logout" -> {
                println("登出")
                logout()
            }

            "pgoo_pay" -> {
                println("支付")
                createOrder(js.getJSONObject("json").toString())
            }

            "pgoo_uploadRole" -> {
                println("上传角色")
                uploadRole(js.getJSONObject("json").toString())
            }

            "pgoo_pay_close" -> {
                println("关闭支付")
            }

            "pgoo_pay_upload" -> {
                println("上传订单")
            }

            "pgoo_switchAcct" -> {
                println("切换账号")
            }
        }

    }

    /**
     * Reads "appid" and "appsecret" from the page's JSON (both required, since getString throws
     * when a key is missing) and passes them to the native init.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun init(data: String) {
        val js = JSONTokener(data).nextValue() as JSONObject
        println(js)
        val appId = js.getString("appid")
        val appSecret = js.getString("appsecret")
        init(appId,appSecret);
    }

    /**
     * Every field is required; price must be a JSON integer and must equal the price of one entry
     * in productList, because pay looks the product up by exact price.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun createOrder(data: String) {
        val js = JSONTokener(data).nextValue() as JSONObject
        println(js)
        val price = js.getInt("price")
        val productName = js.getString("productName")
        val productDesc = js.getString("productDesc")
        val serverId = js.getString("serverId")
        val serverName = js.getString("serverName")
        val roleId = js.getString("roleId")
        val roleName = js.getString("roleName")
        val attach = js.getString("attach")
        pay(price,productName,productDesc,serverId,serverName,roleId,roleName,attach)
    }

    /**
     * The server's raw response goes back to the page's onUploadRole; JSONObject.quote turns it
     * into a quoted, escaped JS string literal, so quotes or newlines in the response cannot break
     * the generated script.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun uploadRole(data: String) {
        val js = JSONTokener(data).nextValue() as JSONObject
        println(js)
        val serverId = js.getString("serverId")
        val serverName = js.getString("serverName")
        val roleId = js.getString("roleId")
        val roleName = js.getString("roleName")
        val roleType = js.getInt("roleType")
        val level = js.getString("level")
        uploadRole(serverId, serverName, roleId, roleName, roleType, level, object : StringCallback() {
            override fun onError(call: Call, e: Exception?, id: Int) {
                println(e?.message)
            }

            override fun onResponse(response: String, id: Int) {
                println(response)
                webView!!.evaluateJavascript("javascript:onUploadRole(${JSONObject.quote(response)})") {}

            }
        })
    }

    //设置上下文
    fun setContext(activity: Activity) {
        // A widget shown on the earlier Activity is dismissed by its "f" tag; the host must call
        // showFloatWidget again for the new Activity.
        this@PanguSdk.activity = activity
        EasyFloat.dismiss("f")
    }

    //显示评分
    fun showReview() {
        // Asks Play for a rating token first and launches the flow only if that succeeds. The
        // flow's completion does not say whether the user actually rated, so any completion fires
        // the listener and stores isReviewed, which stops getConfig from scheduling the prompt
        // again.
        val activity = this@PanguSdk.activity!!
        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                println("完成评价")
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(this@PanguSdk.activity!!, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    if (DataStore.instance.reviewListener != null) {
                        DataStore.instance.reviewListener!!.onReviewComplete()
                    }

                    val editor = this@PanguSdk.activity!!.getSharedPreferences("pangusdk", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("isReviewed", true)
                    editor.apply()

                }
            } else {
                // Handle any errors
                Log.e("showReview", task.exception!!.message.toString())
            }
        }
    }


    /**
     * Runs after every login from setGameToken. Missing flags read as 0 through optInt, so Google
     * pay, Amazon pay and the rating prompt stay off unless the server sends 1.
     */
    private fun getConfig() {
        OkHttpUtils.post()
            .url(PanguhyConfig.CONFIG_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .build()
            .execute(object : StringCallback() {

                override fun onError(call: Call, e: Exception?, id: Int) {
                    println(e?.message)
                }

                override fun onResponse(response: String, id: Int) {
                    println(response)
                    Log.i("pgsdkconfig", response)
                    val js = JSONTokener(response).nextValue() as JSONObject

                    isGooglePay = js.getJSONObject("result").optInt("google_pay") == 1
                    shareTitle = js.getJSONObject("result").optJSONObject("share")?.optString("title")
                    shareText = js.getJSONObject("result").optJSONObject("share")?.optString("text")
                    shareUrl = js.getJSONObject("result").optJSONObject("share")?.optString("url")
                    isReviewEnable = js.getJSONObject("result").optJSONObject("review")?.optInt("enable") == 1
                    reviewTime = js.getJSONObject("result").optJSONObject("review")?.optInt("time") ?: 0
                    Log.i("pgsdkreviewTime", reviewTime.toString())
                    isAmazonPay = js.getJSONObject("result").optInt("amazon_pay") == 1
                    serviceWX = js.getJSONObject("result").optString("service_wx")
                    serviceQQ = js.getJSONObject("result").optString("service_qq")
                    serviceFB = js.getJSONObject("result").optString("service_fb")
                    serviceDiscord = js.getJSONObject("result").optString("service_discord")
                    serviceLine = js.getJSONObject("result").optString("service_line")
                    serviceTEL = js.getJSONObject("result").optString("service_tel")



                    println("isReviewEnable${isReviewEnable}")
                    if (isReviewEnable) {
                        val activity = this@PanguSdk.activity!!
                        // 检查是否已评价
                        val sharedPreferences = activity.getSharedPreferences("pangusdk", Context.MODE_PRIVATE)

                        val isReviewed = sharedPreferences.getBoolean("isReviewed", false)
                        // 未评价时延迟显示评分界面
                        if (!isReviewed) {
                            // Example: reviewTime = 3 gives 3 * 60000 = 180000 ms, so the prompt
                            // opens three minutes after the config arrives; reviewTime = 0
                            // schedules it with no delay.
                            val delayMillis = (reviewTime * 60000).toLong() // 分钟转毫秒
                            // A Timer with only a delay runs once; cancelling it inside the task
                            // lets its worker thread end instead of idling.
                            val timer = Timer()
                            timer.schedule(delayMillis) {
                                showReview()
                                timer.cancel()
                            }
                        }
                    }

                    Log.i("isGooglePay", isGooglePay.toString())

                }
            })
    }


    /**
     * Opens the real-name verification screen; init calls it when the server requires verification
     * and the user has not verified.
     */
    @JavascriptInterface
    fun realname() {
        print("实名认证")
        val intent = Intent(activity, RealnameActivity::class.java)
        activity!!.startActivity(intent)
    }


    /**
     * Listeners live in the DataStore singleton rather than on this object, and the SDK's screens
     * and callbacks read them from there; passing null clears the nullable ones.
     */
    fun setLoginListener(loginListener: LoginListener?) {
        DataStore.instance.loginListener = loginListener
    }

    fun setReviewListener(reviewListener: ReviewListener?) {
        DataStore.instance.reviewListener = reviewListener
    }

    fun setInitListener(initListener: InitListener) {
        DataStore.instance.initListener = initListener
    }

    fun setStartupListener(startupListener: StartupListener) {
        DataStore.instance.startupListener = startupListener
    }

    fun setRegisterListener(registerListener: RegisterListener?) {
        DataStore.instance.registerListener = registerListener
    }

    /**
     * Besides removing the widget, it sets isHide, so later showFloatWidget calls, including those
     * from the page, are ignored.
     */
    fun hideFloatWidget() {
        Log.i("pgsdk", "隐藏悬浮窗")
        isHide = true
        EasyFloat.dismiss("f")
    }

    /**
     * Does nothing if a widget is already up or was hidden by the host. Both the background and
     * the logo image open FloatActivity, and the same isFloatingShow guard covers both. The "f"
     * tag is what setContext and hideFloatWidget use to dismiss it.
     */
    @JavascriptInterface
    fun showFloatWidget() {
        if (EasyFloat.isShow() || isHide) {
            return
        }
        println("显示悬浮窗")
        EasyFloat.with(activity!!)
            .setLayout(R.layout.float_logo) {
                (it.findViewById<ImageView>(R.id.bg)).setOnClickListener {
                    if (isFloatingShow) {
                        return@setOnClickListener
                    }
                    isFloatingShow = true
                    floatWindow()
                }
                (it.findViewById<ImageView>(R.id.iv_logo)).setOnClickListener {
                    if (isFloatingShow) {
                        return@setOnClickListener
                    }
                    isFloatingShow = true
                    floatWindow()
                }
            }
            .setTag("f")
            .setGravity(0, -75, y.toInt())
            .setDragEnable(true)
            .setSidePattern(SidePattern.RESULT_LEFT)
            .registerCallback {
                createResult { _, _, _ -> }
                show { }
                hide { }
                dismiss { }
                touchEvent { _, _ -> }
                // drag records the finger's raw screen Y while moving; dragEnd then overwrites it
                // with the view's final y, and that value is what the next show uses.
                drag { _, event -> y = event.rawY }
                dragEnd { view -> y = view.y }
            }
            .show()
    }


    private fun floatWindow() {
        val intent = Intent(activity, FloatActivity::class.java)
        activity!!.startActivity(intent)
    }

    //开始游戏
    fun startGame() {
        // gameUrl comes only from a login response, so calling this before login shows the toast
        // and returns.
        if (gameUrl.isBlank()) {
            Toast.makeText(activity, "game_url为空", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(activity, WebViewActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing WebViewActivity in the task instead of
        // stacking a new one; the caller Activity is then finished, and
        // overridePendingTransition(0, 0) removes the switch animation.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        activity!!.startActivity(intent)
        activity!!.finish()
        activity!!.overridePendingTransition(
            0,
            0
        )
    }

    //是否显示登录
    fun canShowLogin(): Boolean {
        // The "firstTime" flag defaults to true, so this stays false until something stores false
        // there, and it also stays false while a session is active.
        return !(activity!!.getSharedPreferences(
            "pangusdk",
            Context.MODE_PRIVATE
        )
            .getBoolean("firstTime", true)) && !isLogin
    }

    //显示隐私弹窗
    fun showPrivacy() {
        // On first launch the privacy screen opens; on any later launch the startup listener fires
        // straight away, if one is set.
        val pref = activity!!.getSharedPreferences(
            "pangusdk",
            Context.MODE_PRIVATE
        )
        val firstTime = pref.getBoolean("firstTime", true) //获取是否是第一次启动
        if (firstTime) {
            val intent = Intent(activity, PrivacyActivity::class.java)
            activity!!.startActivity(intent)
        } else {
            if (DataStore.instance.startupListener != null) {
                DataStore.instance.startupListener!!.onStartup()
            }
        }
    }


    //显示登录弹窗
    @JavascriptInterface
    fun login() {
        // The locale is refreshed before any request, so the token login and the screens it opens
        // send the device's current language.
        this@PanguSdk.locale = getCurrentLanguage()
        Log.i("locale", this@PanguSdk.locale)

        val activity = this@PanguSdk.activity!!
        val sp = activity.getSharedPreferences("pangusdk", Context.MODE_PRIVATE)
        token = sp.getString("token", null)
        // Only whether a token exists is logged, never its value.
        Log.i("登陆Token", if (token.isNullOrBlank()) "empty" else "***")
        // No stored token leads to the login screen; a stored one is checked with the server, and
        // LoginCallback receives the preferences and this SDK to handle the reply.
        if (token.isNullOrBlank()) {
            val intent = Intent(this@PanguSdk.activity, LoginActivity::class.java)
            activity.startActivity(intent)
        } else {
            tokenLogin(LoginCallback(sp, this))
        }
    }

    /*
    注册
     */
    internal fun register(username: String, password: String, callback: StringCallback) {
        // Sends no game_token header; the pgcid parameter is the only difference from userLogin.
        val builder = OkHttpUtils.post()
            .url(PanguhyConfig.REGISTER_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addParams("username", username)
            .addParams("password", password)
        builder.addParams("pgcid", pgCid)
        builder.build().execute(callback)
    }

    /*
    账号登录
     */
    internal fun userLogin(username: String, password: String, callback: StringCallback) {
        OkHttpUtils.post()
            .url(PanguhyConfig.LOGIN_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addParams("username", username)
            .addParams("password", password)
            .build()
            .execute(callback)
    }


    /**
     * 初始化
     */
    fun init(appId: String, appSecret: String) {
        // Sends the current token, which is null before any login. A response with no "result"
        // object triggers login() and returns, so neither the page nor initListener hears about
        // init in that case. Otherwise the real-name check runs first, then the page's onInit and
        // initListener.initSuccess both receive the raw response text.
        OkHttpUtils.post()
            .url(PanguhyConfig.INIT_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .addParams("appid", appId)
            .addParams("appsecret", appSecret)
            .build()
            .execute(object : StringCallback() {

                override fun onError(call: Call, e: Exception?, id: Int) {
                    println(e?.message)
                }

                override fun onResponse(response: String, id: Int) {
                    println(response)
                    val js = JSONTokener(response).nextValue() as JSONObject
                    val result = js.optJSONObject("result") ?: run {
                        login()
                        return
                    }
                    //android实名制
                    needRealAndroid = result.optInt("needRealAndroid")
                    if (needRealAndroid == 1 && isRealVerify == 0) {
                        realname()
                    }

                    if (webView != null) {
                        webView!!.evaluateJavascript("javascript:onInit(${JSONObject.quote(response)})") {}

                    }
                    if (DataStore.instance.initListener != null) {
                        DataStore.instance.initListener!!.initSuccess(response)
                    }

                }
            })
    }

    /*
    上传角色
     */
    fun uploadRole(
        serverId: String,
        serverName: String,
        roleId: String,
        roleName: String,
        roleType: Int,
        level: String,
        callback: StringCallback
    ) {
        // roleType goes out as its decimal string; the caller's callback receives the server reply
        // unchanged.
        OkHttpUtils.post()
            .url(PanguhyConfig.UPLOAD_ROLE_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .addParams("serverId", serverId)
            .addParams("serverName", serverName)
            .addParams("roleId", roleId)
            .addParams("roleName", roleName)
            .addParams("roleType", roleType.toString())
            .addParams("level", level)
            .build()
            .execute(callback)
    }

    /*
    实名认证
     */
    fun realVerify(realName: String, idNo: String, callback: StringCallback) {
        OkHttpUtils.post()
            .url(PanguhyConfig.REAL_VERIFY_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .addParams("realName", realName)
            .addParams("idNo", idNo)
            .build()
            .execute(callback)
    }

    /*
    注销
     */
    fun deleteAccount(callback: StringCallback) {
        // Uses only the token header; the stored token and isLogin are left as they are, so the
        // caller's callback decides what follows.
        OkHttpUtils.post()
            .url(PanguhyConfig.DELETE_ACCOUNT)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .build()
            .execute(callback)
    }


    /**
     * Filled by Gson from the product-list response after login; pay and queryProduct dereference
     * it with !!, so both need a finished login.
     */
    private var productList: ProductList? = null
    /**
     * Play's product details from the latest non-empty query; makePurchase and updateGoogleOrder
     * look products up here by product id.
     */
    private var googleProductList: MutableList<ProductDetails>? = null

    fun pay(
        price: Int,
        productName: String? = null,
        productDesc: String? = null,
        serverId: String,
        serverName: String,
        roleId: String,
        roleName: String,
        attach: String
    ) {
        checkoutEvent()
        // For non-Google payment, PaymentActivity opens before the order is created, and the
        // method then goes on to create the order.
        if (!isGooglePay) {
            val intent = Intent(activity, PaymentActivity::class.java)
            activity!!.startActivity(intent)
        }
        // Picks the first listed product whose price equals the requested one; with prices [600,
        // 3000] and price 3000 it picks the second entry. The request needs a match, since product
        // is dereferenced below.
        val product = productList!!.result.firstOrNull { it.price == price }
        Log.i("pay", product.toString())
        val builder = OkHttpUtils.post().url(PanguhyConfig.CREATE_ORDER_URL).addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)

        builder
            .addParams("productId", product!!.id.toString())
            .addParams("price", price.toString())
            .addParams("serverId", serverId)
            .addParams("serverName", serverName)
            .addParams("roleId", roleId)
            .addParams("roleName", roleName)
            .addParams("attach", attach)
            .addParams("payType", if (isGooglePay) "1" else "3")
            .addParams("pgcid", pgCid)
        // Name and description are optional and are left out of the form entirely when null.
        productName?.let {
            builder.addParams("productName", it)
        }

        productDesc?.let {
            builder.addParams("productDesc", it)
        }

        builder.build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception?, id: Int) {
                    println(e?.message)
                }

                override fun onResponse(response: String, id: Int) {
                    println(response)
                    try {
                        val js = JSONTokener(response).nextValue() as JSONObject
                        // The response's "result" string is the new order id, which the later
                        // Google confirm and update calls send.
                        orderId = js.getString("result")

                        // Google pay opens Play's billing sheet for the product's googleIapId;
                        // otherwise the payment page is opened with the order id in the query. In
                        // that branch isGooglePay is false, so its payType is always "3". Parse or
                        // launch errors are caught and only logged.
                        if (isGooglePay) {
                            Log.i("gpay", product.googleIapId.toString())
                            makePurchase(product.googleIapId.toString(), product.price!!)
                        } else {
                            payUrl = "${PanguhyConfig.PAY_URL}?orderId=$orderId&payType=${if (isGooglePay) "1" else "3"}"
                            val intent = Intent(this@PanguSdk.activity, PayActivity::class.java)
                            activity!!.startActivity(intent)
                        }
                    } catch (ex: Exception) {
                        Log.e("createOrder", ex.stackTraceToString())
                    }
                }
            })
    }

    internal fun thirdLogin(loginId: String, loginType: String, callback: StringCallback) {

        OkHttpUtils.post()
            .url(PanguhyConfig.THIRD_LOGIN_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addParams("loginId", loginId)
            .addParams("loginType", loginType)
            .addParams("pgcid", pgCid)
            .build()
            .execute(callback)
    }

    /**
     * Called with the login response. It stores the token and user fields first (a missing
     * "result" or "game_user" object throws JSONException), then logs the login event and starts
     * the config and product-list requests. Each call builds a new BillingClient once the product
     * list arrives.
     */
    internal fun setGameToken(token: String, response: String?) {

        this@PanguSdk.token = token
        isLogin = true
        val js = JSONTokener(response).nextValue() as JSONObject

        isRealVerify = js.getJSONObject("result").getJSONObject("game_user").optInt("realVerify")
        nickName = js.getJSONObject("result").getJSONObject("game_user").optString("nickName")
        gameUrl = js.getJSONObject("result").optString("game_url")
        gameUserId = js.getJSONObject("result").getJSONObject("game_user").optString("id")
        gameSign = js.getJSONObject("result").optString("game_sign")
        loginEvent()

        getConfig()
        getProductList("android", object : StringCallback() {
            override fun onResponse(response: String, id: Int) {
                val gson = Gson()
                Log.i("getProductList", response)
                productList = gson.fromJson(response, ProductList::class.java)
                billingSetup()
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                Log.e("login", e?.message.toString())
            }
        })
    }

    /**
     * "platform" is added only when non-null; setGameToken passes "android".
     */
    private fun getProductList(platform: String? = null, callback: StringCallback) {
        val builder = OkHttpUtils.post().url(PanguhyConfig.GET_PRODUCT_URL).addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
        platform?.let {
            builder.addParams("platform", it)
        }
        builder.build().execute(callback)
    }

    /**
     * Relies on the token field that login() loaded from preferences; the caller's callback
     * handles success and failure.
     */
    private fun tokenLogin(callback: StringCallback) {
        Log.i("TOKEN LOGIN:", if (token.isNullOrBlank()) "empty" else "***")
        OkHttpUtils.post()
            .url(PanguhyConfig.TOKEN_LOGIN_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .build()
            .execute(callback)
    }


    @JavascriptInterface
    fun logout() {
        val activity = this@PanguSdk.activity!!
        val editor = activity.getSharedPreferences("pangusdk", Context.MODE_PRIVATE).edit()
        // Storing null removes the key; apply updates the in-memory preferences at once, so the
        // login() below reads no token and opens the login screen. The token field itself keeps
        // its old value.
        editor.putString("token", null)
        editor.apply()

        isLogin = false
        // The page calls this on its bridge thread; the WebView takes calls only on the main thread.
        activity.runOnUiThread {
            getInstance().webView!!.loadUrl("about:blank")
            this@PanguSdk.login()
        }
    }


    /**
     * Called for every purchase Play reports, in any state, pairing its purchase token with the
     * order id from the latest pay call.
     */
    private fun confirmGoogleOrder(purchase: Purchase, callback: StringCallback) {
        OkHttpUtils.post()
            .url(PanguhyConfig.CONFIRM_GOOGLE_ORDER_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .addParams("orderId", orderId)
            .addParams("purchaseToken", purchase.purchaseToken)
            .build()
            .execute(callback)
    }

    private fun updateGoogleOrder(purchase: Purchase, callback: StringCallback) {
        // Uses only the first product id of the purchase, and needs googleProductList to hold its
        // details, since both lookups are dereferenced with !!.
        val productId = purchase.products[0]
        val productDetails = googleProductList!!.firstOrNull { it.productId == productId }
        val price = productDetails!!.oneTimePurchaseOfferDetails!!.formattedPrice

        val eventValue: MutableMap<String, Any?> = HashMap()
        eventValue[AFInAppEventParameterName.CONTENT_ID] = productId
        // formattedPrice is Play's display string with its currency symbol, and the same value is
        // sent as both price and revenue.
        eventValue[AFInAppEventParameterName.PRICE] = price
        eventValue[AFInAppEventParameterName.REVENUE] = price
        AppsFlyerLib.getInstance().logEvent(activity!!.applicationContext, "af_purchase", eventValue,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(LOG_TAG, "购买事件发送成功 ID:$productId 价格:" + price)
                }

                override fun onError(code: Int, description: String) {
                    Log.d(LOG_TAG, "Event failed to be sent:\n" + "Error code: " + code + "\n" + "Error description: " + description)
                }
            })

        // Sends the orderId field as set by the latest pay call, not a value read from the
        // purchase.
        OkHttpUtils.post()
            .url(PanguhyConfig.UPDATE_GOOGLE_ORDER_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addHeader("game_token", token)
            .addParams("orderId", orderId)
            .addParams("purchaseToken", purchase.purchaseToken)
            .build()
            .execute(callback)
    }


    internal fun deviceLogin(uuid: String, callback: StringCallback) {
        OkHttpUtils.post()
            .url(PanguhyConfig.DEVICE_LOGIN_URL)
            .addHeader("game_id", id)
            .addHeader("locale", locale)
            .addParams("uuid", uuid)
            .addParams("pgcid", pgCid)
            .build()
            .execute(callback)
    }


    /*
    Google内购处理
     */

    val TAG = "InAppPurchase"

    /**
     * Runs on the main dispatcher because queryPurchasesAsync is a suspend function. It lists
     * owned one-time products and consumes only those in the PURCHASED state, leaving pending ones
     * for a later pass. Each successful consume is reported with updateGoogleOrder, whose results
     * are ignored.
     */
    private fun consumeAll() {
        GlobalScope.launch(Dispatchers.Main) {
            Log.i(TAG, "consume")
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)

            val purchasesResult = billingClient?.queryPurchasesAsync(queryPurchasesParams.build())

            purchasesResult?.purchasesList?.apply {
                forEach { purchaseItem ->
                    // Purchase retrieved from BillingClient#queryPurchasesAsync
                    Log.i(TAG, purchaseItem.originalJson)
                    if (purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val consumeParams =
                            ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseItem.purchaseToken)
                                .build()

                        val listener = ConsumeResponseListener { billingResult, _ ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                updateGoogleOrder(purchaseItem, object : StringCallback() {
                                    override fun onResponse(response: String?, id: Int) {

                                    }

                                    override fun onError(call: Call?, e: Exception?, id: Int) {

                                    }
                                })

                                Log.i(TAG, "Purchase consumed")
                            }
                        }
                        billingClient!!.consumeAsync(consumeParams, listener)

                    }

                }
            }


        }

    }

    /**
     * The first pass runs at once, then every 60 000 ms; the Timer thread only triggers
     * consumeAll, which moves its work to the main dispatcher.
     */
    private fun scheduleConsumeAll() {
        val timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                consumeAll()
            }
        }, 0L, (60 * 1000).toLong()) // 60秒
    }

    /**
     * Replaces billingClient with a new client bound to purchasesUpdatedListener; the Billing
     * library requires enablePendingPurchases before build(). Only a successful connection queries
     * products and starts the periodic consume loop, and a lost connection is only logged.
     */
    private fun billingSetup() {
        billingClient =
            BillingClient.newBuilder(activity!!.applicationContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "OnBillingSetupFinish connected")
                    queryProduct()
                    scheduleConsumeAll();
                } else {
                    Log.i(TAG, "OnBillingSetupFinish failed")
                }

            }

            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "OnBillingSetupFinish connection lost")
            }
        })

    }

    /**
     * All products are queried as one-time (INAPP) items, which matches the consume-after-purchase
     * handling.
     */
    private fun getProduct(
        productId: String
    ): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
    }

    /**
     * Set to the first returned product; it is only used for logging.
     */
    private var productDetails: ProductDetails? = null

    /**
     * Every listed product must have a googleIapId, because each one is dereferenced with !!.
     */
    private fun queryProduct() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productList!!.result.map { getProduct(it.googleIapId!!) }
                )
                .build()

        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) {
                billingResult,
                productDetailsList ->
            if (productDetailsList.isNotEmpty()) {

                googleProductList = productDetailsList
                Log.i(TAG, productDetailsList.size.toString())
                productDetails = productDetailsList[0]
                Log.i(TAG, "可购买:" + productDetails?.name)
            } else {
                Log.i(TAG, "onProductDetailsResponse: No products")
            }
        }
    }


    /**
     * On OK, each purchase is handed to completePurchase (consume if PURCHASED) and also reported
     * with confirmGoogleOrder. User cancellation and other errors are only logged, and no backend
     * call is made.
     */
    private val purchasesUpdatedListener =

        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    completePurchase(purchase)
                    confirmGoogleOrder(purchase, object : StringCallback() {
                        override fun onError(call: Call, e: Exception?, id: Int) {
                            Log.e(TAG, (e?.message.toString()))
                        }

                        override fun onResponse(response: String, id: Int) {
                            Log.i(TAG, response)
                        }
                    })

                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(
                    TAG,
                    "onPurchasesUpdated: Purchase Canceled"
                )
            } else {
                Log.i(TAG, "onPurchasesUpdated: Error")
            }
        }

    /**
     * The purchase being consumed; consumePurchase and its retries read this field, so a newer
     * completePurchase call replaces the one being retried.
     */
    private var purchase: Purchase? = null

    fun makePurchase(id: String, price: Int) {
        // If no details match, the !! below throws inside the try; the exception is logged and no
        // billing sheet opens.
        val productDetails = googleProductList!!.firstOrNull { it.productId == id }
        if (productDetails == null) {
            Log.i(TAG, "makePurchase: 查询不到商品")
        }
        try {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetails!!)
                            .build()
                    )
                )
                .build()

            billingClient!!.launchBillingFlow(activity!!, billingFlowParams)
        } catch (e: Exception) {
            Log.i(TAG, e.message.toString())
        }
    }

    /**
     * Needs purchase to be set, which completePurchase does. OK reports the purchase to the
     * backend; ITEM_ALREADY_OWNED starts a full consumeAll sweep; any other code retries with
     * backoff.
     */
    internal fun consumePurchase() {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase!!.purchaseToken)
            .build()

        val listener =
            ConsumeResponseListener { billingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Purchase consumed")
                    updateGoogleOrder(purchase!!, object : StringCallback() {
                        override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                            Log.e(TAG, e?.message.toString())
                        }

                        override fun onResponse(response: String, id: Int) {
                            Log.i(TAG, response)

                        }
                    })

                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {//重复购买
                    consumeAll()
                } else {
                    // The wait happens before the counters change, so retries wait 3000, 6000,
                    // 12000, 24000 and 48000 ms; when a fifth retry also fails, the counters go
                    // back to 0 and 3000 ms and no further attempt is made.
                    if (retryCount < 5) {
                        // Launched on the main dispatcher so delay suspends instead of blocking
                        // the billing callback thread.
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(delayMs)
                            retryCount++
                            delayMs *= 2
                            Log.i(TAG, "retry:$retryCount delayMs:$delayMs")
                            consumePurchase()
                        }
                    } else {
                        retryCount = 0
                        delayMs = 3000
                    }
                }
            }

        billingClient!!.consumeAsync(params, listener)

    }

    /**
     * The purchase is stored even when it is not PURCHASED, but only PURCHASED items are consumed;
     * pending ones are handled later by the consumeAll sweeps.
     */
    private fun completePurchase(item: Purchase?) {
        purchase = item
        if (item != null && item.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "Purchase Complete")
            consumePurchase()

        }
    }


    /**
     * Replaced by every billingSetup call; the billing helpers dereference it with !!, so they
     * need setup to have run.
     */
    private var billingClient: BillingClient? = null

    /**
     * Backoff state shared by every consumePurchase call, not kept per purchase.
     */
    internal var retryCount = 0
    internal var delayMs = 3000L

}
