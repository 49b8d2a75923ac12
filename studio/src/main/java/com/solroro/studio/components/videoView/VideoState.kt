/*
 * Tracks where and how large the player's video is drawn in each mode, and turns drag and
 * resize-button gestures into new offsets and scales. Layout code supplies the available screen
 * rect and the maximized rect, and videoLoaded supplies the video size. From these it derives
 * content size, zoom limits and the minimized offset. In Minimized mode the frame is the maximized
 * width times videoViewScale, scaled about its center, and correctOffset clamps the offset so the
 * scaled frame stays inside the padded area. The minimized scale and first offset are computed
 * lazily on first read, so the rects and video size must be set before then.
 */
package com.solroro.studio.components.videoView

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import androidx.media3.common.text.Cue
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.PictureInPictureSvc
import com.solroro.studio.services.VideoControlsHelperSvc
import com.solroro.studio.utils.compose.aspectRatio
import com.solroro.studio.utils.compose.toPx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.math.abs
import kotlin.math.min

class VideoState(
    val mode: State<Mode>,
    private val controlsState: VideoControlsState
) : KoinComponent {
    // Cleared when the user drags the video after it was moved by the controls
    var shouldMoveVideoBack = true

    // Set once the minimized video is moved through moveMinimizedVideo;
    // videoMovedByControlsOffsetY keeps the vertical distance of that move
    var wasVideoMovedByControls = false
    var videoMovedByControlsOffsetY = 0f

    /**
     * True in both Minimized and Maximized, and recomputed whenever mode changes.
     */
    var visible = derivedStateOf { mode.value != Mode.Hidden }

    var cues by mutableStateOf(emptyList<Cue>())

    private var videoSize = Size.Zero
    private var minimizedOffset = Offset.Zero
    private var maximizedRect by mutableStateOf(Rect.Zero)
    private var availableScreenRect by mutableStateOf(Rect.Zero)

    private val availableRectPaddingHorizontal = 18.dp.toPx()
    private val availableRectPaddingTop = 16.dp.toPx()
    private val availableRectPaddingBottom = 0.dp.toPx()
    private val initialMinimizedVideoPaddingBottom = 12.dp.toPx()

    private val videoControlsHelperSvc: VideoControlsHelperSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val pictureInPictureSvc: PictureInPictureSvc by inject()
    private val hapticSvc: HapticSvc by inject()

    private val maxPlayerHeight: Float
        get() = with(availableScreenRect) { bottom - top } - availableRectPaddingTop - availableRectPaddingBottom

    private val maxPlayerWidth: Float
        get() = with(availableScreenRect) { right - left } - availableRectPaddingHorizontal * 2

    /**
     * Scale at which the minimized width (landscape) or the maximized rect's height (otherwise)
     * equals 150dp; with a 1080px-wide rect and 150dp = 450px, landscape gives 450 / 1080 ≈ 0.42.
     */
    val minZoom
        get() = if (videoAspectRatio > 1) 150.dp.toPx() / with(maximizedRect) { right - left }
        else 150.dp.toPx() / with(maximizedRect) { bottom - top }

    /**
     * Middle step of the resize button, built like minZoom but with 273dp.
     */
    val middleZoom
        get() = if (videoAspectRatio > 1) 273.dp.toPx() / with(maximizedRect) { right - left }
        else 273.dp.toPx() / with(maximizedRect) { bottom - top }

    /**
     * Takes the smaller of two scales: one fits 450dp or the free height, whichever is less,
     * against the content height; the other fits the free width.
     */
    val maxZoom
        get() = min(
            min(450.dp.toPx(), maxPlayerHeight) / contentSize.height,
            maxPlayerWidth / with(maximizedRect) { right - left }
        )

    val isVideoLandscape
        get() = videoSize.aspectRatio() > 1

    val videoAspectRatio
        get() = videoSize.aspectRatio()

    var minimizedVideoScale = 0f
        get() {
            // A value of 0 means not yet initialized: restore the last saved scale, defaulting to
            // minZoom and capped at middleZoom.
            if (field == 0f) {
                val baseField = localDataSvc.getFloat(LocalDataKey.LastVideoViewScale, minZoom)
                field = min(baseField, middleZoom)
            }
            if (minimizedOffset == Offset.Zero) {
                // The frame is scaled about its center, so the unscaled origin shifts by
                // size*(scale-1)/2; width 1000 at scale 0.5 gives x = padding - 250, putting the
                // visible left edge at the padding. y puts the visible bottom
                // initialMinimizedVideoPaddingBottom above the available bottom.
                minimizedOffset = Offset(
                    x = availableRectPaddingHorizontal + contentSize.width * (field - 1) / 2f,
                    y = availableScreenRect.bottom - contentSize.height * field -
                        availableRectPaddingBottom - initialMinimizedVideoPaddingBottom +
                        contentSize.height * (field - 1) / 2f
                )
            }
            return field
        }

    /**
     * Maximized always reads 1, but the setter writes the minimized scale in any mode.
     */
    var videoViewScale: Float
        get() = if (mode.value == Mode.Maximized) 1f else minimizedVideoScale
        set(newValue) {
            minimizedVideoScale = newValue
        }

    val topBound: Float
        get() =
            availableRectPaddingTop + availableScreenRect.top + contentSize.height * (videoViewScale - 1) / 2f

    /**
     * Clamps a proposed unscaled top-left so the scaled frame stays within the padded available
     * rect; the bounds depend on the current videoViewScale.
     */
    private fun correctOffset(x: Float, y: Float): Offset {
        val left = availableRectPaddingHorizontal + contentSize.width * (videoViewScale - 1) / 2f
        val top = availableRectPaddingTop + availableScreenRect.top +
            contentSize.height * (videoViewScale - 1) / 2f
        val right = availableScreenRect.right - availableScreenRect.left - contentSize.width -
            availableRectPaddingHorizontal -
            contentSize.width * (videoViewScale - 1) / 2f
        val bottom = availableScreenRect.bottom - contentSize.height - availableRectPaddingBottom -
            contentSize.height * (videoViewScale - 1) / 2f

        return Offset(if (x < left) left else if (x > right) right else x, if (y < top) top else if (y > bottom) bottom else y)
    }

    val contentSize
        get() = when (mode.value) {
            Mode.Hidden, Mode.Minimized -> Size(
                maximizedRect.right - maximizedRect.left,
                (maximizedRect.right - maximizedRect.left) / videoAspectRatio
            )
            else -> maximizedRect.size
        }

    val contentOffset
        get() = when (mode.value) {
            Mode.Hidden, Mode.Minimized -> minimizedOffset
            else -> maximizedRect.topLeft
        }

    val videoCornerRadius
        get() = when (mode.value) {
            Mode.Hidden, Mode.Maximized -> 0.dp
            // Divided by the scale so the corner still looks 10dp once the frame is scaled.
            Mode.Minimized -> 10.dp / videoViewScale
        }

    fun videoLoaded(size: Size) {
        videoSize = size
    }

    fun updateAvailableScreenRect(rect: Rect) {
        availableScreenRect = rect
    }

    fun updateMaximizedRect(rect: Rect) {
        maximizedRect = rect
    }

    /**
     * zoomHeightOffset is negative below scale 1, so this is the bottom edge of the scaled frame.
     */
    val videoBottom: Float
        get() = contentSize.height + zoomHeightOffset + contentOffset.y

    val zoomHeightOffset: Float
        get() = contentSize.height * (videoViewScale - 1) / 2f

    /**
     * Not clamped; stores the vertical shift so it can be undone later.
     */
    fun moveMinimizedVideo(newOffset: Offset) {
        shouldMoveVideoBack = true
        wasVideoMovedByControls = true
        videoMovedByControlsOffsetY = newOffset.y - minimizedOffset.y
        minimizedOffset = newOffset
    }

    fun onSubtitlesAvailable() {
        controlsState.subtitlesAvailable = true
        if (localDataSvc.getBoolean(LocalDataKey.SubtitlesEnabledByDefault)) {
            controlsState.subtitlesEnabled = true
            videoControlsHelperSvc.subtitlesVisible = true
        }
    }

    /**
     * Returns null outside Minimized. A user drag after a controls move clears
     * shouldMoveVideoBack.
     */
    fun handleDragGesture(dragAmount: Offset): Offset? = if (mode.value == Mode.Minimized) {
        if (wasVideoMovedByControls) {
            shouldMoveVideoBack = false
        }
        minimizedOffset = correctOffset(
            contentOffset.x + dragAmount.x,
            contentOffset.y + dragAmount.y
        )
        minimizedOffset
    } else null

    fun onResizeButtonClick(): Offset {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite)
        controlsState.scheduleControlsHide()
        // At minZoom or between minZoom and middleZoom it goes to middleZoom; at or above
        // middleZoom, or below minZoom, it goes to minZoom.
        val newScale = if (videoViewScale == minZoom ||
            videoViewScale > minZoom && videoViewScale < middleZoom
        ) middleZoom else minZoom
        // Keeps the scaled frame's bottom-left corner fixed: width 1000 going from 0.4 to 0.7
        // moves x by +150 and y by -150 * height / width.
        val newX = contentOffset.x + contentSize.width * (newScale - videoViewScale) / 2
        val newY = contentOffset.y - contentSize.height * (newScale - videoViewScale) / 2
        // The scale must be set before correctOffset, because its bounds use videoViewScale.
        videoViewScale = newScale
        minimizedOffset = correctOffset(newX, newY)
        return minimizedOffset
    }

    fun onResizeButtonDrag(offset: Offset): Offset {
        // Keeps the controls visible while dragging; onResizeButtonDragEnd schedules the hide
        // again.
        controlsState.clearControlsHideTask()
        minimizedOffset = with(offset) {
            // The dominant axis decides, and dragging right or up grows the frame; width 1000 at
            // scale 0.5 with x = +100 gives (500 + 100) / 1000 = 0.6.
            var newScale = if (abs(x) > abs(y)) {
                (contentSize.width * videoViewScale + x) / contentSize.width
            } else {
                (contentSize.height * videoViewScale - y) / contentSize.height
            }
            if (newScale < minZoom) newScale = minZoom
            else if (newScale > maxZoom) newScale = maxZoom
            val prevScale = videoViewScale
            videoViewScale = newScale
            // Same bottom-left anchoring as onResizeButtonClick, using the clamped scale.
            correctOffset(
                contentOffset.x + contentSize.width * (newScale - prevScale) / 2,
                contentOffset.y - contentSize.height * (newScale - prevScale) / 2
            )
        }
        return minimizedOffset
    }

    fun onResizeButtonDragEnd() {
        controlsState.scheduleControlsHide()
    }

    fun onResizeButtonDragStart() {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite)
    }
}
