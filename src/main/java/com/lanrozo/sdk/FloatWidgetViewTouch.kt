/*
 * Callback taking a view that does nothing when invoked.
 */
package com.lanrozo.sdk

import android.view.View

object FloatWidgetViewTouch : (View) -> Unit {
    override fun invoke(view: View) {

    }
}
