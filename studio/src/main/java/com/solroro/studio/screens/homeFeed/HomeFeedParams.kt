/*
 * Carries the coroutine scope and an optional feed id to open first, built through a Builder whose
 * setter returns itself for chaining.
 */
package com.solroro.studio.screens.homeFeed

import kotlinx.coroutines.CoroutineScope

class HomeFeedParams private constructor(
    val feedToNavigate: String?,
    val coroutineScope: CoroutineScope,

) {

    class Builder(val coroutineScope: CoroutineScope) {

        var feedToNavigate: String? = null

        fun setFeedToNavigate(feedToNavigate: String?): Builder {
            this.feedToNavigate = feedToNavigate
            return this
        }

        /**
         * Reads feedToNavigate at call time, so setters must run before build.
         */
        fun build(): HomeFeedParams {
            return HomeFeedParams(
                feedToNavigate,
                coroutineScope
            )
        }
    }
}
