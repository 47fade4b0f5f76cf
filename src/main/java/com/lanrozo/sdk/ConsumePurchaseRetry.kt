/*
 * Waits before retrying consumePurchase on the sdk, then counts the retry.
 */
package com.lanrozo.sdk

import kotlinx.coroutines.delay

suspend fun consumePurchaseRetry(sdk: PanguSdk) {
    // Retry 1 waits 5 s and retry 2 waits 10 s. Any other count reuses the delayMs the sdk already
    // holds.
    if (sdk.retryCount == 1) {
        sdk.delayMs = 5000L
    } else if (sdk.retryCount == 2) {
        sdk.delayMs = 10000L
    }
    delay(sdk.delayMs)
    sdk.retryCount++
    sdk.consumePurchase();
}
