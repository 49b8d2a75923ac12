/*
 * Embeds a media3 PlayerView in Compose around the player built by ExoPlayerEmbeddedViewModel. The
 * composable's playWhenReady is pushed into that player on recomposition, a listener reports video
 * size and duration to the caller, and leaving composition removes the listener and releases the
 * player.
 */
package com.solroro.studio.components

import android.net.Uri
import android.view.LayoutInflater
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.solroro.studio.R

@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerEmbeddedView(
    uri: Uri?,
    playWhenReady: Boolean,
    onVideoPrepared: ((size: Size, duration: Long) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // With no remember key, the view model and player are built once per composition, so only the
    // uri from the first call is loaded.
    val exoPlayerViewModel = remember { ExoPlayerEmbeddedViewModel(context, uri) }
    val exoPlayer = exoPlayerViewModel.exoPlayer

    AndroidView(factory = { factoryCtx ->
        val layoutInflater = LayoutInflater.from(context)
        val playerView = layoutInflater.inflate(R.layout.view_exoplayer, null, false) as PlayerView
        playerView.player = exoPlayer
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        playerView
    }, modifier = modifier, update = { playerView ->
        playerView.player?.playWhenReady = playWhenReady
    })

    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // A 1920x1080 video gives Size(1920f, 1080f), paired with the player's duration as
                // read at this moment.
                val size = Size(videoSize.width.toFloat(), videoSize.height.toFloat())
                onVideoPrepared?.invoke(size, exoPlayer.duration)
            }
        }
        exoPlayer.addListener(listener)

        onDispose {
            exoPlayer.removeListener(listener)
            // The player is released here rather than by the view model, so it must not be used
            // after this composable leaves composition.
            exoPlayer.release()
        }
    }
}
