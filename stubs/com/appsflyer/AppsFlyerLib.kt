/*
 * Stand-in for the AppsFlyer attribution SDK (com.appsflyer), an ad service that is not rebuilt here:
 * events are written to the log (tag AppsFlyerLib) instead of being sent, and the request listener is
 * answered; before init with a dev key, events fail.
 */
package com.appsflyer

import android.content.Context
import android.util.Log
import com.appsflyer.attribution.AppsFlyerRequestListener

object AFInAppEventParameterName {
    const val CONTENT_ID = "af_content_id"
    const val PRICE = "af_price"
    const val REVENUE = "af_revenue"
}

class AppsFlyerLib private constructor() {
    private var devKey: String? = null
    private var customerUserId: String? = null

    /**
     * The conversion listener is ignored, so it never gets the data AppsFlyer would send.
     */
    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        return this
    }

    fun start(context: Context, devKey: String, listener: AppsFlyerRequestListener) {
        this.devKey = devKey
        // Succeeds at once here, whereas AppsFlyer waits for its server.
        listener.onSuccess()
    }

    fun setCustomerUserId(id: String?) {
        customerUserId = id
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any?>?, listener: AppsFlyerRequestListener?) {
        if (devKey.isNullOrBlank()) {
            listener?.onError(NO_DEV_KEY, "no dev key: init was not called")
            return
        }
        Log.i(TAG, "$eventName $eventValues user=$customerUserId")
        listener?.onSuccess()
    }

    companion object {
        private const val TAG = "AppsFlyerLib"
        private const val NO_DEV_KEY = 41
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
