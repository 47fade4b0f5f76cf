/*
 * Callback pair reporting registration failure or success, each with a String payload.
 */
package com.lanrozo.sdk

interface RegisterListener {
    fun registerError(data: String)
    fun registerSuccess(data: String)
}
