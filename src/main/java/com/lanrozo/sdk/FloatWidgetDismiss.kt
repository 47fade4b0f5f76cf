/*
 * No-argument callback that does nothing when invoked.
 */
package com.lanrozo.sdk

object FloatWidgetDismiss : () -> Unit {
    override fun invoke() {

    }
}
