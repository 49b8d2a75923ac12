/*
 * Shows a media3 video player inside Compose by hosting an inflated PlayerView whose player comes
 * from a remembered PlayerStoreViewModel. Caller state flows in through effects and the
 * AndroidView update block, which push the URI, repeat mode, stored position, play/pause and speed
 * into the model or player. A player listener and a lifecycle observer send cues, size, loading
 * and errors back to the callbacks, and forward pause and resume to the model. Both are registered
 * once and removed on disposal, and the player is then released.
 */
package com.solroro.studio.components

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.solroro.studio.R
import com.solroro.studio.utils.compose.constantStateOf
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerNativeView(
    uri: Uri?,
    modifier: Modifier = Modifier,
    zoomToFill: Boolean = true,
    ignoreLandscapeMode: Boolean = true,
    repeatMode: Int = Player.REPEAT_MODE_OFF,
    isPlaying: State<Boolean>,
    onVideoPrepared: ((Size, Long) -> Unit)? = null,
    playbackPosition: State<Long> = constantStateOf(0),
    onPlaybackPositionUpdated: (Long.() -> Unit)? = null,
    onIsLoadingChanged: (Boolean.() -> Unit)? = null,
    playbackSpeed: Float = 1f,
    onCuesChange: ((List<Cue>) -> Unit)? = null,
    onSubtitlesAvailable: (() -> Unit)? = null,
    controller: ExoPlayerNativeViewController? = null,
    isMuted: Boolean = false,
    useLastPosition: Boolean = true
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Created once per composition with no keys, so a later uri change goes through model.update
    // rather than building a new model.
    val model = remember {
        PlayerStoreViewModel(
            context = context,
            videoUri = uri,
            checkSubtitles = useLastPosition
        )
    }

    val exoPlayer = model.exoPlayer
    // Reapplied on every recomposition, so a change to isMuted takes effect the next time this
    // function runs.
    exoPlayer.volume = if (isMuted) 0f else 1f

    // The controller's lambdas are reassigned on each recomposition and always point at this
    // model's player.
    controller?.seekTo = {
        exoPlayer.seekTo(it)
    }

    controller?.forcePause = {
        model.pause()
    }

    // Restarts whenever the caller's position value changes and copies it into the model.
    LaunchedEffect(playbackPosition.value) {
        model.lastPlaybackPosition = playbackPosition.value
    }

    // The callback fires only when the effect runs with a non-null subtitlesUrl.
    LaunchedEffect(model.subtitlesUrl) {
        if (model.subtitlesUrl != null) {
            onSubtitlesAvailable?.invoke()
        }
    }

    LaunchedEffect(uri, repeatMode) {
        model.update(uri, repeatMode)
    }

    // Reports the position about once per second until the composable leaves composition, which
    // cancels the loop.
    LaunchedEffect(Unit) {
        while (true) {
            onPlaybackPositionUpdated?.invoke(exoPlayer.currentPosition)
            delay(1.seconds)
        }
    }

    val inflateView = LayoutInflater.from(context)
        .inflate(R.layout.view_exoplayer, null, false) as PlayerView

    AndroidView(modifier = modifier,
        factory = {
            inflateView.player = exoPlayer
            inflateView.subtitleView?.visibility = View.GONE
            inflateView.resizeMode = if (zoomToFill) {
                // Zoom fills the bounds and crops the overflow, while fit keeps the whole frame
                // visible inside them.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            inflateView
        },
        update = {
            if (it.player != null) {
                // The update block reads isPlaying.value, so a change to that state reruns it and
                // starts or pauses playback.
                it.player!!.playWhenReady = isPlaying.value

                it.player!!.setPlaybackSpeed(playbackSpeed)
            }
        }
    )

    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                onCuesChange?.invoke(cueGroup.cues)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // For example, a 1920x1080 video with ignoreLandscapeMode false switches to fit,
                // while a 1080x1920 one keeps the initial mode.
                if (videoSize.width > videoSize.height && !ignoreLandscapeMode) {
                    inflateView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }

                onVideoPrepared?.invoke(
                    Size(
                        videoSize.width.toFloat(), videoSize.height.toFloat()
                    ),
                    exoPlayer.duration
                )
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                Log.e("PLAYER_STATE_CHANGE", "====== errror =======")
                // Only HTTP data-source failures prepare the player again and resume; other errors
                // are only logged.
                if (error.cause is HttpDataSource.HttpDataSourceException) {
                    exoPlayer.prepare()
                    exoPlayer.playWhenReady = true
                }

                error.printStackTrace()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.v("PLAYER_STATE_CHANGE", "playerState: $playbackState")

                // Idle and ended states leave the loading flag unchanged.
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        onIsLoadingChanged?.invoke(true)
                    }

                    Player.STATE_READY -> {
                        onIsLoadingChanged?.invoke(false)
                    }

                    else -> { // nothing
                    }
                }
            }
        }

        val observer = object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
            }

            override fun onPause(owner: LifecycleOwner) {
                // Only pause and resume reach the model. The model is paused before the superclass
                // call and resumed after it.
                model.onPause()
                super.onPause(owner)
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                model.onResume()
            }
        }

        lifecycle.addObserver(observer)
        exoPlayer.addListener(listener)

        onDispose {
            // Detaches the listener and observer before release, so no callback runs against the
            // released player.
            exoPlayer.removeListener(listener)
            lifecycle.removeObserver(observer)
            exoPlayer.release()
        }
    }
}
