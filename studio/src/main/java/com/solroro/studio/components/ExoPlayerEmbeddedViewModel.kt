/*
 * Builds an ExoPlayer whose media requests go through a cache from the injected VideoCacheSvc,
 * backed by HTTP. When a uri is given, it loads it muted, paused and repeating one item; releasing
 * the player is left to the caller.
 */
package com.solroro.studio.components

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.solroro.studio.services.VideoCacheSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExoPlayerEmbeddedViewModel(context: Context, videoUri: Uri?) : ViewModel(),
    KoinComponent {

    /**
     * Resolved through Koin on first access, in the cache factory initializer below, so
     * VideoCacheSvc must be registered before construction.
     */
    private val videoCacheSvc: VideoCacheSvc by inject()

    private var httpDataSourceFactory: HttpDataSource.Factory =
        DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    private var defaultDataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
    private var cacheDataSourceFactory = CacheDataSource.Factory().setCache(
        videoCacheSvc.getCache()
    ).setUpstreamDataSourceFactory(httpDataSourceFactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    var exoPlayer: ExoPlayer = ExoPlayer.Builder(context).setMediaSourceFactory(
        DefaultMediaSourceFactory(cacheDataSourceFactory)
    ).build()

    init {
        // A null uri leaves the player built but with no media item and never prepared.
        videoUri?.let {
            val mediaItem = MediaItem.fromUri(it)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.playWhenReady = false
            exoPlayer.volume = 0f
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
            exoPlayer.prepare()
        }
    }
}
