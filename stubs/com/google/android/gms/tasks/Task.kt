/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), as the review and sign-in
 * stand-ins hand it back: already complete, with a result or an exception; listeners run on the main looper.
 */
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    /**
     * A failed task throws IllegalStateException here, where Play services throws
     * RuntimeExecutionException around the cause.
     */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = if (exception == null) value as T else throw IllegalStateException(exception)

    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        if (exception != null && exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception)!!
        }
        return result
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>) = addOnCompleteListener(listener)

    companion object {
        fun <T> completed(value: T) = Task(value, null)
        fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}
