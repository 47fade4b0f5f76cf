/*
 * Stand-in for AppsFlyer's request listener (see AppsFlyerLib).
 */
package com.appsflyer.attribution

interface AppsFlyerRequestListener {
    fun onSuccess()
    fun onError(code: Int, description: String)
}
