/*
 * Timer task that calls showReview on the SDK each time it runs, on the timer's thread.
 */
package com.lanrozo.sdk

import java.util.TimerTask

class GetConfigTimerTask(private val sdk: PanguSdk) : TimerTask() {
    override fun run() {
        sdk.showReview()
    }
}
