/*
 * Base class for the SDK's screens: it applies the SDK's stored orientation in onCreate, so
 * subclasses get it before they build their views.
 */
package com.app.gamesdkkottin

import android.app.Activity
import android.os.Bundle
import com.lanrozo.sdk.PanguSdk

/**
 * Base of the SDK's screens: each one takes the orientation that PanguSdk.setOrientation stored.
 */
open class BaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = PanguSdk.instance.orientation
    }
}
