/*
 * On each call, stores the touch's raw screen Y minus 256 in the SDK's y field. For example, rawY
 * 800 stores 544.
 */
package com.lanrozo.sdk

import android.view.MotionEvent
import android.view.View

class FloatWidgetDrag(private val sdk: PanguSdk) : (View, MotionEvent) -> Unit {
    override fun invoke(view: View, motionEvent: MotionEvent) {
        sdk.y = (motionEvent.rawY - 256)
    }
}
