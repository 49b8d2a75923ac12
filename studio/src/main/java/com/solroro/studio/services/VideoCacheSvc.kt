/*
 * Keeps one size-capped Media3 disk cache and fetches the first bytes of videos into it on a
 * background coroutine. getCache hands the same cache to playback, so bytes written by cacheVideo
 * are read from disk when the player requests that URI. The cache is built on the first call to
 * either method.
 */
package com.solroro.studio.services

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * One disk cache for the players' videos; cacheVideo loads the start of a video ahead of playback.
 */
class VideoCacheSvc(val context: Context) {
    /**
     * Lazy, so the directory and its index database are opened only on first use; Media3 allows
     * one SimpleCache per folder, so this single instance must be shared. The evictor drops least
     * recently used data beyond 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private val simpleCache: Cache by lazy {
        SimpleCache(
            File(context.cacheDir, "videoCache"),
            LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024),
            StandaloneDatabaseProvider(context)
        )
    }
    /**
     * CacheWriter.cache blocks while it downloads, so the work runs on IO threads instead of the
     * caller's.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun getCache(): Cache = simpleCache

    fun cacheVideo(url: Uri?) {
        // A null URI returns before any coroutine is launched.
        url ?: return
        scope.launch {
            // Reads through the cache. Bytes that are missing come over HTTP and are written into
            // the cache, and redirects between http and https are followed.
            val dataSource = CacheDataSource.Factory()
                .setCache(simpleCache)
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))
                .createDataSource()
            try {
                // The range starts at byte 0 and spans PRE_CACHE_BYTES, so only the opening 2 MiB
                // is stored. Spans already in the cache are not fetched again.
                CacheWriter(dataSource, DataSpec.Builder().setUri(url).setLength(PRE_CACHE_BYTES).build(), null, null).cache()
            } catch (e: Exception) {
                // A video that can't be fetched ahead is simply loaded when it plays.
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes per video.
         */
        private const val PRE_CACHE_BYTES = 2L * 1024 * 1024
    }
}
