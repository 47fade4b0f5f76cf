/*
 * Stand-in for Google Sign-In's SignInButton (see GoogleSignIn): a button that shows a word.
 */
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        text = "Google 登录"
    }

    /**
     * Ignores the size, which the library's button applies.
     */
    fun setSize(size: Int) {}

    companion object {
        const val SIZE_STANDARD = 0
    }
}
