/*
 * When invoked, dismisses the EasyFloat window tagged "f" and asks the SDK to show its float
 * widget again.
 */
package com.lanrozo.sdk

import android.view.View
import com.lzf.easyfloat.EasyFloat

class FloatWidgetDismissReshow(private val sdk: PanguSdk) : (View) -> Unit {
    override fun invoke(view: View) {
        EasyFloat.dismiss("f", true)
        sdk.showFloatWidget()
    }
}
