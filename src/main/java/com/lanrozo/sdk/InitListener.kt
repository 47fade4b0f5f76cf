/*
 * Callback contract with one method for success and one for error, each receiving a string
 * payload.
 */
package com.lanrozo.sdk

interface InitListener {
    fun initSuccess(data: String)
    fun initError(data: String)
}
