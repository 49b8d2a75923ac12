/*
 * Runs page loads in coroutines one at a time and tracks the next page number and whether more
 * pages exist. launchLoadMoreItemsJob asks nextPageParams for a page and launches the caller's
 * block with it. The block must call updatePage to advance the page. A refresh resets the page to
 * 0 and cancels any running load. Non-forced calls are ignored for a while after the last recorded
 * load.
 */
package com.solroro.studio.utils

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PagingLoader(
    private val scope: CoroutineScope,
    private val ignoreRepetitiveRefreshSecondsInterval: Int = if (Globals.devMode) 6 else 60
) {
    class PageParams(val currentPage: Int)

    interface LoadMoreItemsScope {
        fun updatePage(newItemsCount: Int, hasMore: Boolean = true)
    }

    private val loadMoreItemsScope = object : LoadMoreItemsScope {
        override fun updatePage(newItemsCount: Int, hasMore: Boolean) {
            // E.g. page 0 loaded with 20 items moves on to page 1; a call with 0 items or hasMore
            // false blocks further loads until a refresh.
            currentPage++
            canLoadMoreItems = newItemsCount > 0 && hasMore
        }
    }

    private var loadJob: Job? = null

    private var lastForceLoadTime: LocalDateTime? = null
    private var currentPage = 0
    private var canLoadMoreItems = true

    private fun setLoadJob(value: Job?) {
        loadJob?.cancel()
        loadJob = value
    }

    fun launchLoadMoreItemsJob(
        force: Boolean,
        refresh: Boolean,
        block: suspend LoadMoreItemsScope.(PageParams) -> Unit
    ): Boolean {
        val nextPageParams = nextPageParams(force, refresh) ?: return false

        val job = scope.launch {
            try {
                loadMoreItemsScope.block(nextPageParams)
            } catch (e: Throwable) {
                // Clears the slot only while it still holds this job, so a newer load is not
                // dropped.
                if (loadJob === coroutineContext[Job]) loadJob = null
                throw e
            }
            loadJobFinished(force)
        }
        // A job that already completed has cleared itself, so it is not stored as the running
        // load, and no running load is reported.
        if (job.isActive) {
            setLoadJob(job)
        }
        return job.isActive
    }

    private fun nextPageParams(force: Boolean, refresh: Boolean): PageParams? {
        if (!force) {
            val t = lastForceLoadTime
            if (t != null) {
                val sec = ChronoUnit.SECONDS.between(t, LocalDateTime.now())
                // Inside this window even a refresh is ignored.
                if (sec < ignoreRepetitiveRefreshSecondsInterval) return null
            }
            if (refresh) {
                setLoadJob(null)
                canLoadMoreItems = true
                currentPage = 0
            }
        } else if (refresh) {
            setLoadJob(null)
            canLoadMoreItems = true
            currentPage = 0
        }
        return if (loadJob == null && canLoadMoreItems) {
            PageParams(currentPage)
        } else null
    }

    private fun loadJobFinished(force: Boolean) {
        setLoadJob(null)
        // Records the time after every forced load and after the first load of any kind.
        if (force || lastForceLoadTime == null) {
            lastForceLoadTime = LocalDateTime.now()
        }
    }
}
