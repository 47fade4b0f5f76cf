/*
 * Callback taking a view that does nothing when invoked.
 */
package com.lanrozo.sdk

import android.view.View

object FloatWidgetViewClick : (View) -> Unit {
    override fun invoke(view: View) {

    }
}
