/*
 * Holds the server root and builds every API endpoint from it. Each endpoint's getter joins the
 * current BASE_URL with a fixed path on every read. Reassigning BASE_URL at runtime therefore
 * redirects all endpoints at once, and reads never depend on the order in which the properties
 * were initialized.
 */
package com.app.gamesdkkottin

object PanguhyConfig {

    /**
     * Root shared by every endpoint below; assign it before requests are made to point the SDK at
     * another server.
     */
    var BASE_URL: String = "https://api-host.example/api/game"

    /**
     * Each read rebuilds the string, so after BASE_URL is set to a new root, this property returns
     * that root followed by /login/register.
     */
    var REGISTER_URL: String = "$BASE_URL/login/register"
        get() = "$BASE_URL/login/register"
        set
    var LOGIN_URL: String = "$BASE_URL/login/login"
        get() = "$BASE_URL/login/login"
        set
    var TOKEN_LOGIN_URL: String = "$BASE_URL/login/tokenLogin"
        get() = "$BASE_URL/login/tokenLogin"
        set
    var DEVICE_LOGIN_URL: String = "$BASE_URL/login/deviceLogin"
        get() = "$BASE_URL/login/deviceLogin"
        set

    var THIRD_LOGIN_URL: String = "$BASE_URL/login/thirdLogin"
        get() = "$BASE_URL/login/thirdLogin"
        set
    var INIT_URL: String = "$BASE_URL/game/init"
        get() = "$BASE_URL/game/init"
        set
    var REAL_VERIFY_URL: String = "$BASE_URL/game/realVerify"
        get() = "$BASE_URL/game/realVerify"
        set
    var CONFIG_URL: String = "$BASE_URL/game/config"
        get() = "$BASE_URL/game/config"
        set
    var UPLOAD_ROLE_URL: String = "$BASE_URL/game/uploadRole"
        get() = "$BASE_URL/game/uploadRole"
        set
    var GET_PRODUCT_URL: String = "$BASE_URL/game/getProductList"
        get() = "$BASE_URL/game/getProductList"
        set
    /**
     * Order endpoints sit under /order, while game data, pay and account deletion sit under /game.
     */
    var CREATE_ORDER_URL: String = "$BASE_URL/order/createOrder"
        get() = "$BASE_URL/order/createOrder"
        set
    var PAY_URL: String = "$BASE_URL/game/pay"
        get() = "$BASE_URL/game/pay"
        set
    var UPDATE_GOOGLE_ORDER_URL: String = "$BASE_URL/order/updateGoogleOrder"
        get() = "$BASE_URL/order/updateGoogleOrder"
        set
    var CONFIRM_GOOGLE_ORDER_URL: String = "$BASE_URL/order/confirmGoogleOrder"
        get() = "$BASE_URL/order/confirmGoogleOrder"
        set

    var DELETE_ACCOUNT: String = "$BASE_URL/game/deleteAccount"
        get() = "$BASE_URL/game/deleteAccount"
        set
}
