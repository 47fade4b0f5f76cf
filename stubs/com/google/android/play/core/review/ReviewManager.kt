/*
 * Stand-in for Google Play in-app review (com.google.android.play.core.review), a store service that
 * is not rebuilt here: the review request and the review flow both complete.
 */
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task.completed(ReviewInfo())

    /**
     * No review dialog appears; Play may show one before this completes.
     */
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> = Task.completed(null)
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
