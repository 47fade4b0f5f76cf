/*
 * Receives the login outcome as a string: the response body on success, and on failure either the
 * body or an error message.
 */
package com.lanrozo.sdk

interface LoginListener {
    fun loginSuccess(data: String)
    fun loginError(data: String)
}
