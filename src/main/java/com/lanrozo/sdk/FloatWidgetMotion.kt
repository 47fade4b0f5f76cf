/*
 * Callback taking a view and a motion event that does nothing when invoked.
 */
package com.lanrozo.sdk

import android.view.MotionEvent
import android.view.View

object FloatWidgetMotion : (View,MotionEvent) -> Unit {
    override fun invoke(view: View, motionEvent: MotionEvent) {

    }
}
