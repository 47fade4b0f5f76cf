/*
 * Holds one shared, lazily created set of nullable SDK listener references that any caller can
 * read or replace through instance. The private getter creates the object on first access.
 */
package com.app.gamesdkkottin

import com.lanrozo.sdk.InitListener
import com.lanrozo.sdk.LoginListener
import com.lanrozo.sdk.RegisterListener
import com.lanrozo.sdk.ReviewListener
import com.lanrozo.sdk.StartupListener

class DataStore private constructor() {

    var initListener: InitListener? = null
    var startupListener: StartupListener? = null
    var registerListener: RegisterListener? = null
    var loginListener: LoginListener? = null
    var reviewListener: ReviewListener? = null

    companion object {

        @JvmStatic
        private var dataStore: DataStore? = null
            get() {
                if (field == null) {
                    // The second null check inside the lock stops a thread that waited on the lock
                    // from creating a second DataStore.
                    synchronized(DataStore::class.java) {
                        if (field == null)
                            field = DataStore()
                    }
                }
                return field
            }

        /**
         * The getter above has always assigned the field before returning it, so this !! does not
         * throw.
         */
        val instance: DataStore
            get() = dataStore!!
    }

}
