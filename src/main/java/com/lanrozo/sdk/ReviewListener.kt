/*
 * Single no-argument callback that signals a review step has completed.
 */
package com.lanrozo.sdk

interface ReviewListener {
    fun onReviewComplete()
}
