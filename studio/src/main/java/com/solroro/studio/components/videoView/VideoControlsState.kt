package com.solroro.studio.components.videoView

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.ExoPlayerNativeViewController
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.TextUtilsSvc
import com.solroro.studio.services.VideoControlsHelperSvc
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.toPx
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VideoControlsState(
    val mode: State<Mode>,
    val speedButtonsEnabled: Boolean = true,
    val seekButtonsEnabled: Boolean = true,
    private val onMaximizeClick: () -> Unit,
    private val onStopClick: () -> Unit,
    private val maxDuration: Long? = null,
    val onMinimizedControlsShow: () -> Unit = { },
    val onMinimizedControlsHide: () -> Unit = { },
    var onVideoEnded: () -> Unit = { },
    val controller: ExoPlayerNativeViewController = ExoPlayerNativeViewController(),
) : KoinComponent {
    //region Services
    private val snackBarSvc: SnackBarSvc by inject()
    private val videoControlsHelperSvc: VideoControlsHelperSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val hapticSvc: HapticSvc by inject()
    private val textUtilsSvc: TextUtilsSvc by inject()
    //endregion

    private var mainBoxWidth: Float = 0.0f
    private var initialVideoPosition: Long? = null

    var introDuration: Int = 0 // in milliseconds
    var videoDuration: Long? = null

    var isLive by mutableStateOf(false)

    var selectedSpeed by mutableFloatStateOf(1.0f)

    var showSeekbarOnLastFrame by mutableStateOf(false)

    val videoPositionTextStyle = AppTextStyle.subtitle1
    // Width is measured from a fixed sample so the position label keeps a steady width as digits
    // change; longer hour strings are not covered by the sample.
    val videoPositionTextWidth = textUtilsSvc.calculateTextWidth(" 00:00 / 00:00 ", videoPositionTextStyle)

    val showEndBanner by derivedStateOf {
        showSeekbarOnLastFrame && videoEnded
    }

    // Offered only between 2 s and the intro end, never later than 20 s, and only when the intro
    // fits inside the known duration.
    val canSkipIntro = derivedStateOf {
        introDuration > 0
            && introDuration <= (videoDuration ?: Long.MAX_VALUE)
            && currentVideoPosition > 2000
            && currentVideoPosition < min(introDuration, 20000)
    }

    var subtitlesEnabled by mutableStateOf(false)

    var subtitlesAvailable by mutableStateOf(false)

    // When false, a screen tap in minimized mode doesn't show the minimized controls
    var shouldShowMinimizedControls: Boolean = true

    var quickSeekTouchZoneWidth by mutableStateOf(121.dp)

    private var quickSeekLeftValue: Int by mutableIntStateOf(0)

    private var quickSeekRightValue: Int by mutableIntStateOf(0)

    var lockControls: Boolean = false

    var currentVideoPosition: Long by mutableLongStateOf(0L)

    var isPlaying = mutableStateOf(true)

    private val _videoSeekBarPosition = mutableFloatStateOf(0.0f)

    var videoSeekBarPosition: State<Float> = _videoSeekBarPosition

    var videoPlaybackPosition: MutableLongState = mutableLongStateOf(0L)

    var videoPositionString = mutableStateOf("")

    var videoEnded: Boolean by mutableStateOf(false)
        private set

    private var controlsHandler: Handler = Handler(Looper.getMainLooper())

    var controlsVisible: ControlsState by mutableStateOf(ControlsState.Invisible)

    var screenRotationLandscape: Boolean by mutableStateOf(false)

    // replay = 1 with DROP_OLDEST keeps just the latest request, so tryEmit never fails or
    // suspends and a collector that subscribes late still gets the current animation state.
    private var _quickSeekLeftButtonAnimationRequestFlow = MutableSharedFlow<SeekButtonAnimationRequest>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    var quickSeekLeftButtonAnimationRequestFlow = _quickSeekLeftButtonAnimationRequestFlow.asSharedFlow()

    private var _quickSeekRightButtonAnimationRequestFlow = MutableSharedFlow<SeekButtonAnimationRequest>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    var quickSeekRightButtonAnimationRequestFlow = _quickSeekRightButtonAnimationRequestFlow.asSharedFlow()

    var quickSeekLeftButtonText = derivedStateOf {
        "-${quickSeekLeftValue}s"
    }

    var quickSeekRightButtonText = derivedStateOf {
        "+${quickSeekRightValue}s"
    }

    var showLoading by mutableStateOf(true)
        private set

    var playerScale by mutableFloatStateOf(1f)
    var playerOffsetX by mutableFloatStateOf(0f)
    var playerOffsetY by mutableFloatStateOf(0f)

    //region Callbacks bindings
    fun onIsLoadingChanged(isLoading: Boolean) {
        this.showLoading = isLoading
    }

    fun onMaximizeClick() {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite3)
        onMaximizeClick.invoke()
    }

    fun onStopClick() {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite3)
        onStopClick.invoke()
    }

    fun handleDoubleTap(offset: Offset) {
        // In minimized mode a double tap only maximizes and never seeks.
        if (mode.value == Mode.Minimized) {
            onMaximizeClick.invoke()
            return
        }
        if (seekButtonsEnabled) {
            // seek back when tapping inside the left touch zone
            if (offset.x < quickSeekTouchZoneWidth.toPx()) {
                onQuickSeekZoneLeftClick(false)
            }
            // seek forward when tapping inside the right touch zone
            if (offset.x > mainBoxWidth - quickSeekTouchZoneWidth.toPx()) {
                onQuickSeekZoneRightClick(false)
            }
        }
    }

    fun skipIntro() {
        seekTo(introDuration.toLong())
    }

    fun onSpeedChange(speed: Float) {
        selectedSpeed = speed
        scheduleControlsHide()
    }

    fun mainBoxWidthUpdated(width: Float) {
        mainBoxWidth = width
    }

    fun modeUpdated() {
        // Hiding the player also pauses it; every mode change resets controls and seek buttons.
        if (mode.value == Mode.Hidden) {
            onPause()
        }
        hideControls()
        hideSeekButtonsFast()
    }

    fun onPlayPauseClick() {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite3)
        this.isPlaying.value = !this.isPlaying.value
        scheduleControlsHide()
    }

    fun onPause() {
        isPlaying.value = false
    }

    fun onPlay() {
        isPlaying.value = true
    }

    fun seekBarPositionChanged(value: Float) {
        if (videoDuration != null) {
            clearControlsHideTask()
            // The slider gives a fraction of the duration, e.g. 0.5 of 90000 ms seeks to 45000;
            // the pending hide is cancelled so controls stay up while dragging.
            seekTo((value * videoDuration!!).roundToLong())
        }
    }

    fun playbackPositionChanged(value: Long) {
        if (videoDuration != null) {
            // Ending is reported each time a position at or past the duration arrives, so
            // onVideoEnded may run more than once; live streams keep playing.
            videoEnded = value >= videoDuration!!
            if (videoEnded && !isLive) {
                onVideoEnded()
                isPlaying.value = false
            }
            currentVideoPosition = value
            videoPositionString.value = getStringFromVideoPosition(value)
            // Fraction in 0..1 for the seekbar, e.g. 30000 of 120000 ms gives 0.25.
            _videoSeekBarPosition.value = value.toFloat() / videoDuration!!.toFloat()
        } else {
            _videoSeekBarPosition.value = 0f
        }
    }

    fun setInitialVideoPosition(position: Long) {
        this.initialVideoPosition = position
    }

    fun onCCBtnClick() {
        scheduleControlsHide()

        if (!subtitlesAvailable) {
            snackBarSvc.showSnackBar(getLocalized("CreationNoSubtitlesSnackbarMessage"), SnackbarPosition.Low)
            return
        }
        subtitlesEnabled = !subtitlesEnabled
        videoControlsHelperSvc.subtitlesVisible = subtitlesEnabled
        // The choice is persisted as the default for later playback.
        localDataSvc.saveBoolean(LocalDataKey.SubtitlesEnabledByDefault, subtitlesEnabled)
    }

    /**
     * @param duration is in milliseconds
     */
    fun videoLoaded(duration: Long) {
        // maxDuration caps the playable length, so positions at or past the cap count as ended and
        // the seekbar spans only the capped range.
        videoDuration = min(maxDuration ?: Long.MAX_VALUE, duration)
        // A saved start position is applied only once the duration is known, and only if it lies
        // inside it; otherwise it stays stored and is not cleared.
        initialVideoPosition?.let {
            if (it < videoDuration!!) {
                seekTo(it)
                initialVideoPosition = null
            }
        }
    }

    fun onScreenTap() {
        if (lockControls) {
            return
        }
        if (controlsVisible == ControlsState.Invisible) {
            if (mode.value == Mode.Maximized) {
                videoControlsHelperSvc.videoControlsVisible = true
                controlsVisible = ControlsState.MaximizedVisible
                showSeekButtonsFast()
            } else {
                // When disabled, a tap in minimized mode still schedules a hide, but nothing
                // becomes visible.
                if (shouldShowMinimizedControls) {
                    videoControlsHelperSvc.videoControlsVisible = false
                    controlsVisible = ControlsState.MinimizedVisible
                    onMinimizedControlsShow()
                }
            }
            scheduleControlsHide()
        } else {
            if (controlsVisible == ControlsState.MaximizedVisible) {
                hideSeekButtonsFast()
            }
            hideControls()
        }
    }

    fun onQuickSeekZoneLeftClick(isButton: Boolean) {
        if (lockControls) {
            return
        }
        hapticSvc.vibrate(HapticSvc.Vibration.Lite3)
        if (mode.value == Mode.Maximized) {
            if (isButton || controlsVisible == ControlsState.MaximizedVisible) {
                scheduleControlsHide()
            }
            // With maximized controls showing, the opposite button is reset to its default "+10s"
            // label and only its ripple is dropped; otherwise it is hidden outright and its
            // counter cleared.
            if (controlsVisible == ControlsState.MaximizedVisible) {
                quickSeekRightValue = 10
                _quickSeekRightButtonAnimationRequestFlow.tryEmit(
                    SeekButtonAnimationRequest.HideRippleWithoutAnimation
                )
            } else {
                _quickSeekRightButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideWithoutAnimation)
                quickSeekRightValue = 0
            }
            _quickSeekLeftButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.ShowLong)
        } else {
            scheduleControlsHide()
        }
        // Near the start the seek clamps to 0 and the counter is not increased, e.g. at 4000 ms
        // the video goes to 0 while the label keeps its old value.
        if (currentVideoPosition - 10000 >= 0) {
            // Repeated taps add up while the button is shown, e.g. three taps display "-30s"; the
            // value returns to 0 only when the hide animation reports back.
            quickSeekLeftValue += 10
            seekTo(currentVideoPosition - 10000)
        } else {
            seekTo(0)
        }
    }

    fun onQuickSeekZoneRightClick(isButton: Boolean) {
        if (lockControls) {
            return
        }
        hapticSvc.vibrate(HapticSvc.Vibration.Lite3)
        // Seeking forward needs a known duration
        if (videoDuration != null) {
            if (mode.value == Mode.Maximized) {
                if (isButton || controlsVisible == ControlsState.MaximizedVisible) {
                    scheduleControlsHide()
                }
                if (controlsVisible == ControlsState.MaximizedVisible) {
                    quickSeekLeftValue = 10
                    _quickSeekLeftButtonAnimationRequestFlow.tryEmit(
                        SeekButtonAnimationRequest.HideRippleWithoutAnimation
                    )
                } else {
                    _quickSeekLeftButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideWithoutAnimation)
                    quickSeekLeftValue = 0
                }
                _quickSeekRightButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.ShowLong)
            } else {
                scheduleControlsHide()
            }
            // Clamped to videoDuration, e.g. at 55000 ms of a 60000 ms video the target is 60000,
            // not 65000, and the counter still grows by 10.
            val newPosition = min(videoDuration!!, currentVideoPosition + 10000)
            if (newPosition <= videoDuration!!) {
                // When the position is already at videoDuration, min() returns the same value, so
                // the counter and seek are skipped rather than showing "+10s" for a no-op.
                if (newPosition != currentVideoPosition) { // To avoid "+10" being displayed without doing anything
                    quickSeekRightValue += 10
                    seekTo(newPosition)
                }
            }
        }
    }

    fun quickSeekLeftButtonLongAnimFinished() {
        if (controlsVisible == ControlsState.MaximizedVisible) {
            _quickSeekLeftButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideRippleLong)
        } else {
            _quickSeekLeftButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideLong)
        }
    }

    fun quickSeekRightButtonLongAnimFinished() {
        if (controlsVisible == ControlsState.MaximizedVisible) {
            _quickSeekRightButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideRippleLong)
        } else {
            _quickSeekRightButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideLong)
        }
    }

    fun quickSeekLeftHideAnimationFinished() {
        quickSeekLeftValue = 0
    }

    fun quickSeekRightHideAnimationFinished() {
        quickSeekRightValue = 0
    }
    //endregion

    //region schedule
    fun scheduleControlsHide() {
        clearControlsHideTask()
        controlsHandler.postDelayed(
            {
                hideControls()
                hideSeekButtonsFast()
            },
            2500L
        )
    }

    fun clearControlsHideTask() {
        // Passing null clears every callback and message on this handler, so only one pending hide
        // exists at a time; any future task posted to controlsHandler would be cancelled here too.
        controlsHandler.removeCallbacksAndMessages(null)
    }

    fun forceHideControls() {
        // Only maximized controls are force-hidden; minimized controls are left to their own
        // timer.
        if (controlsVisible == ControlsState.MaximizedVisible) {
            clearControlsHideTask()
            hideControls()
            hideSeekButtonsFast()
        }
    }
    //endregion

    //region private methods
    private fun convertLongToTimeString(timeMillis: Long): String {
        // Hours appear only when nonzero, e.g. 3725000 ms gives "1:02:05" and 65000 ms gives
        // "01:05"; remainder milliseconds are dropped.
        val seconds = timeMillis / 1000
        return (if (seconds / 3600 > 0) "${seconds / 3600}:" else "") +
            String.format(
                "%02d:%02d",
                (seconds % 3600) / 60,
                seconds % 60
            )
    }

    private fun getStringFromVideoPosition(value: Long): String {
        if (videoDuration == null) {
            return "00:00 / 00:00"
        }
        val totalStr = convertLongToTimeString(videoDuration!!)

        val currentPos = value
        val currentStr = convertLongToTimeString(currentPos)

        return "$currentStr / $totalStr"
    }

    // Does nothing until the duration is known, since every derived value here divides by it.
    private fun seekTo(value: Long) {
        if (videoDuration != null) {
            currentVideoPosition = value
            _videoSeekBarPosition.value = value.toFloat() / videoDuration!!.toFloat()
            videoPlaybackPosition.value = value
            // seekTo on the controller is nullable; without a bound player only the UI state
            // moves.
            controller.seekTo?.invoke(value)
            videoPositionString.value = getStringFromVideoPosition(value)
        }
    }
    //endregion

    //region Seek buttons animations
    private fun showSeekButtonsFast() {
        // Fast show keeps a running counter but replaces 0 with the default step so the buttons
        // never read "+0s".
        if (quickSeekLeftValue == 0) {
            quickSeekLeftValue = 10
        }
        if (quickSeekRightValue == 0) {
            quickSeekRightValue = 10
        }

        _quickSeekLeftButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.ShowFast)
        _quickSeekRightButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.ShowFast)
    }

    private fun hideSeekButtonsFast() {
        _quickSeekLeftButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideFast)
        _quickSeekRightButtonAnimationRequestFlow.tryEmit(SeekButtonAnimationRequest.HideFast)
    }

    private fun hideControls() {
        // The minimized hide callback fires only on a real transition out of the minimized
        // controls state.
        if (controlsVisible == ControlsState.MinimizedVisible) {
            onMinimizedControlsHide()
        }
        videoControlsHelperSvc.videoControlsVisible = false
        controlsVisible = ControlsState.Invisible
    }
    //endregion

    companion object {
        val slideInUpAnimation = slideInVertically(
            initialOffsetY = { 20.dp.toPx().roundToInt() },
            animationSpec = tween(
                200,
                easing = LinearOutSlowInEasing
            )
        )
        val fadeInAnimation = fadeIn(
            animationSpec = tween(
                200,
                easing = LinearOutSlowInEasing
            )
        )
        val fadeOutAnimation = fadeOut(
            animationSpec = tween(
                200,
                easing = LinearOutSlowInEasing
            )
        )
    }
}
