/*
 * Callback that ignores the created flag, message and view it receives, so invoking it has no
 * effect.
 */
package com.lanrozo.sdk

import android.view.View

object FloatWidgetState : (Boolean, String?, View?) -> Unit {
    override fun invoke(isCreated: Boolean, message: String?, view: View?) {

    }
}
