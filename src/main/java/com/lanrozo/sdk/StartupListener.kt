/*
 * Single no-argument callback interface; implementers react inside onStartup.
 */
package com.lanrozo.sdk

interface StartupListener {
    fun onStartup()
}
