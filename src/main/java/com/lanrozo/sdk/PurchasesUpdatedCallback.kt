/*
 * HTTP string callback that writes each successful response body to the log under the SDK's tag
 * and ignores errors.
 */
package com.lanrozo.sdk

import android.util.Log
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

class PurchasesUpdatedCallback(private val sdk: PanguSdk) : StringCallback() {
    override fun onError(call: Call?, e: Exception?, id: Int) {

    }

    override fun onResponse(response: String?, id: Int) {
        Log.i(sdk.TAG, response.toString())
    }
}
