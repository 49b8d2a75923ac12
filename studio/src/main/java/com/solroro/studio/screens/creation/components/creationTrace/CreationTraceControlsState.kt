/*
 * Holds the Compose-observable state for the trace screen's camera controls. One uiMode value
 * drives a set of derived visibility and enabled flags. Two main-looper Handlers run timeouts: one
 * hides the controls 7 seconds after the last interaction, and the other ends drag mode 5 seconds
 * after the last drag touch. User actions arrive through the on...Click and change methods, which
 * update state, restart or cancel these timers and report drag-mode and surface-shape changes to
 * the Listener. Entering drag mode saves the current uiMode so that leaving it, by button or by
 * timeout, restores that mode.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.arCameraView.AROutlineLayer

class CreationTraceControlsState(val listener: Listener) {

    val arButtonPadding: Dp = 13.dp
    /**
     * Only the hide-controls task is posted here, so clearing it with
     * removeCallbacksAndMessages(null) cannot cancel the drag timeout, which has its own handler.
     */
    private var controlsHandler = Handler(Looper.getMainLooper())
    private var dragModeHandler = Handler(Looper.getMainLooper())
    val contentBottomPadding: Dp = 36.dp

    var uiMode by mutableStateOf(UiMode.FirstRecognition)

    /**
     * Starts at 0.4 and is changed only through onOpacitySliderPositionChange.
     */
    val opacitySliderPositionState = mutableFloatStateOf(0.4f)

    var timelapseRecordingEnabled by mutableStateOf(true)
    var refreshButtonOffset: Dp by mutableStateOf(0.dp)
    var controlsVisible by mutableStateOf(true)
    var isRecalibrateButtonAnimated = mutableStateOf(false)
    val dragModeOn = mutableStateOf(false)
    val isWideLens = mutableStateOf(false)
    val autoTrackEnabled = mutableStateOf(true)

    val surfaceSize = mutableStateOf(AROutlineLayer.Size.Square)

    var isRecording by mutableStateOf(false)
    var wasRecordingOnPause by mutableStateOf(false)
    var recordingTime by mutableStateOf(0)
    var startRecordingProgressBarPosition = Animatable(0f)

    /**
     * Saved when drag mode turns on and written back to uiMode by resetUiMode; before any drag it
     * is Default.
     */
    private var lastModeBeforeDrag: UiMode = UiMode.Default

    /**
     * Each when below lists every UiMode, so adding a mode makes every one of these expressions
     * fail to compile until it is handled.
     */
    val refreshButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> true
            UiMode.FirstRecognition -> false
            UiMode.SmartTraceOff -> true
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    val layersButtonEnabled = mutableStateOf(false)

    val autoTrackButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> false
            UiMode.SmartTraceOff -> false
            UiMode.FirstRecognition -> false
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    val opacitySliderVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> false
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> false
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    val layersButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> false
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> false
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    val wideLensButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> true
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> true
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    val smartTraceButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> true
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> true
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    val surfaceButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> false
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> false
            UiMode.Default -> true
            UiMode.Drag -> false
        }
    }

    /**
     * SmartTraceOff is the only mode where the surface button is visible but disabled.
     */
    val surfaceButtonEnabled: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> true
            UiMode.SmartTraceOff -> false
            UiMode.FirstRecognition -> true
            UiMode.Default -> true
            UiMode.Drag -> true
        }
    }

    val dragButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> false
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> false
            UiMode.Default -> true
            UiMode.Drag -> true
        }
    }

    /**
     * True only in Drag mode.
     */
    val dragResetButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> false
            UiMode.SmartTraceOff -> false
            UiMode.FirstRecognition -> false
            UiMode.Default -> false
            UiMode.Drag -> true
        }
    }

    val recordButtonVisible: Boolean by derivedStateOf {
        when (uiMode) {
            UiMode.Refresh -> true
            UiMode.SmartTraceOff -> true
            UiMode.FirstRecognition -> true
            UiMode.Default -> true
            UiMode.Drag -> true
        }
    }

    /**
     * For example, in Drag mode the wide-lens button is hidden, so this is false even while
     * controlsVisible is true.
     */
    val leftPanelBackgroundVisible: Boolean by derivedStateOf {
        wideLensButtonVisible && controlsVisible
    }

    /**
     * In FirstRecognition all five buttons are hidden, so the background is hidden. In Drag the
     * drag button stays visible, so the background remains while controls are shown.
     */
    val rightPanelBackgroundVisible: Boolean by derivedStateOf {
        (refreshButtonVisible || opacitySliderVisible || dragButtonVisible || layersButtonVisible || surfaceButtonVisible) && controlsVisible
    }

    /**
     * Cancels any pending hide, sets FirstRecognition directly and reports drag mode off to the
     * listener even if it was already off; lastModeBeforeDrag is left unchanged.
     */
    fun reset() {
        hideControls()
        uiMode = UiMode.FirstRecognition
        disableDragMode()
    }

    /**
     * Each call restarts the 7-second countdown to hide.
     */
    fun showControls() {
        controlsVisible = true
        scheduleControlsHide()
    }

    fun hideControls() {
        clearControlsHideTask()
        controlsVisible = false
    }

    /**
     * Cycles Square to PaperA; PaperA or any other size goes back to Square. The listener receives
     * the new size.
     */
    fun onSurfaceBtnClick() {
        scheduleControlsHide()
        surfaceSize.value =
            when (surfaceSize.value) {
                AROutlineLayer.Size.Square -> AROutlineLayer.Size.PaperA
                else -> AROutlineLayer.Size.Square
            }

        listener.onSurfaceShapeChange(surfaceSize.value)
    }

    /**
     * Cancels the hide timer first so controls stay up while dragging. The listener hears the new
     * state before uiMode changes. Turning off restores the saved mode, which also schedules a
     * hide, and cancels the drag timeout.
     */
    fun onDragModeBtnClick() {
        clearControlsHideTask()
        dragModeOn.value = !dragModeOn.value
        listener.onDragModeChange(dragModeOn.value)

      if (dragModeOn.value) {
          lastModeBeforeDrag = uiMode
          enableDragModeUI()
          scheduleDragModeDisable()
      } else {
          resetUiMode()
          clearDragModeDisableTask()
          scheduleControlsHide()
      }
    }

    /**
     * Each touch pushes the drag timeout back, so drag mode ends 5 seconds after the last touch.
     */
    fun onScreenTouchInDragMode() {
        scheduleDragModeDisable()
    }

    /**
     * SmartTraceOff keeps its mode; any other mode becomes Refresh. The hide timer is cancelled
     * and not rescheduled, so controls stay visible until another action schedules a hide.
     */
    fun onRefreshBtnClick() {
        if (uiMode != UiMode.SmartTraceOff) enableRefreshUI()
        clearControlsHideTask()
        isRecalibrateButtonAnimated.value = true
    }

    private fun resetUiMode() {
        uiMode = lastModeBeforeDrag
        scheduleControlsHide()
    }

    fun onOpacitySliderPositionChange(position: Float) {
        scheduleControlsHide()
        opacitySliderPositionState.floatValue = position
    }

    /**
     * Clearing before posting keeps at most one pending hide; a call at 3 s and another at 5 s
     * hide at 12 s.
     */
    fun scheduleControlsHide() {
        clearControlsHideTask()
        controlsHandler.postDelayed({ controlsVisible = false }, 7_000)
    }

    private fun enableRefreshUI() {
        uiMode = UiMode.Refresh
    }

    private fun enableDragModeUI() {
        uiMode = UiMode.Drag
    }

    private fun clearControlsHideTask() {
        controlsHandler.removeCallbacksAndMessages(null)
    }

    /**
     * When the 5000 ms pass, drag mode turns off, the listener is told false and the saved mode is
     * restored, which starts the 7-second hide countdown.
     */
    private fun scheduleDragModeDisable() {
        clearDragModeDisableTask()
        dragModeHandler.postDelayed({
            dragModeOn.value = false
            listener.onDragModeChange(dragModeOn.value)
            resetUiMode()
        }, 5_000)
    }

    private fun clearDragModeDisableTask() {
        dragModeHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Unlike the timeout path, this leaves uiMode alone; reset sets it before calling here.
     */
    private fun disableDragMode() {
        dragModeOn.value = false
        listener.onDragModeChange(dragModeOn.value)
        clearDragModeDisableTask()
    }

    enum class UiMode {
        FirstRecognition,
        Default,
        SmartTraceOff,
        Drag,
        Refresh,
    }

    /**
     * Of these callbacks, this class calls only onDragModeChange and onSurfaceShapeChange.
     */
    interface Listener {

        fun onDragModeChange(enabled: Boolean)
        fun onSurfaceShapeChange(size: AROutlineLayer.Size)
        fun onWideLensButtonClick()
        fun onAutoTrackButtonClick()
        fun onSmartTraceButtonClick()
    }
}
