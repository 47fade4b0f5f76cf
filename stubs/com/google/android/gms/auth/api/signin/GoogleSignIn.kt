/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), a sign-in service that is not
 * rebuilt here. The sign-in screen returns the account id in its result Intent (EXTRA_ACCOUNT_ID);
 * a result without one is a failed sign-in, whose getResult throws ApiException.
 */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val id: String?)

class GoogleSignInClient internal constructor(private val context: Context) {
    /**
     * Targets an activity in the app's own package with ACTION_SIGN_IN, whereas the library's
     * intent opens the Play services sign-in screen.
     */
    fun getSignInIntent(): Intent = Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.packageName)

    fun signOut(): Task<Void?> = Task.completed(null)
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ACCOUNT_ID = "accountId"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra(EXTRA_ACCOUNT_ID) ?: return Task.failed(ApiException(SIGN_IN_CANCELLED))
        return Task.completed(GoogleSignInAccount(id))
    }
}
