/*
 * Drives a camera tracing screen. At init it decides from locally stored flags whether AR
 * recognition ("SmartTrace") starts on or off, and loads the artwork's trace layers into
 * currentARBitmap. It then relays user actions from CreationTraceControlsState, which it listens
 * to, into the optional callbacks of ARNativeViewController. Timed work runs on four main-looper
 * handler fields: delayed top hints, their five-second auto-hide, a delayed auto-start of
 * time-lapse recording whose progress bar animates in animationCoroutineScope, and an autofocus
 * lock. init sets the ui mode that onCameraViewInitialized later reads, and outline transform and
 * surface changes are written back through ProjectSvc.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.SpannedString

import androidx.activity.ComponentActivity
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.arCameraView.ARNativeViewController
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ArtworkLayerDataModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.id.ProjectImageId
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.creation.components.creationTrace.CreationTraceControlsState.UiMode
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.AudioSvc
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.HapticSvc.Vibration
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.ProjectSvc
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Passes itself to CreationTraceControlsState at construction, so button presses on the controls
 * come back into the Listener overrides near the end of this class.
 */
class CreationTraceViewModel : ViewModel(), KoinComponent, CreationTraceControlsState.Listener {

    // Services
    private val bitmapSvc: BitmapSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val projectSvc: ProjectSvc by inject()
    private val apiSvc: APISvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val audioSvc: AudioSvc by inject()
    private val hapticSvc: HapticSvc by inject()

    /**
     * Sent to ProjectSvc as the artwork type whenever the transform or surface is saved.
     */
    private var artworkTab: ArtworkType = ArtworkType.Gallery
    /**
     * While null, init skips layer loading and surface setup, and project saves do nothing.
     */
    private var artworkImage: ArtworkImage? = null
    /**
     * Index into layers; onLayersButtonClick wraps it back to 0 past the last layer.
     */
    private var currentLayerIndex = 0
    /**
     * Chooses between the "start" and "resume" hint text in startRecording.
     */
    private var recordingStartedAtLeastOneTime = false
    /**
     * One-shot flag: only the first recognition forces the controls visible.
     */
    private var showControlsOnFirstRecognition = true
    /**
     * Makes the external onFirstFrameRecognized callback fire once; nothing in this class sets it
     * back to false.
     */
    private var wasFrameRecognized = false

    // Handlers
    private val hintHideHandler = Handler(Looper.getMainLooper())
    /**
     * Posts top hints; when clearQueue is true, hints still waiting are dropped before a new one
     * is posted.
     */
    private val showHintHandler = Handler(Looper.getMainLooper())
    private val startRecordingHandler = Handler(Looper.getMainLooper())

    // Image transformation
    private var dumbModeImageTransform: ProjectDomainModel.ImageTransformation =
        ProjectServerModel.ImageTransformation(0f, 0f, 1f, 0f).toModel()
    /**
     * Reset at init, updated on every outline change, and sent to ProjectSvc on save.
     */
    private var currentImageTransform: ProjectDomainModel.ImageTransformation =
        ProjectServerModel.ImageTransformation(0f, 0f, 1f, 0f).toModel()

    // Auto focus
    private val autofocusHandler = Handler(Looper.getMainLooper())

    // Constants
    private val firstStartRecordingDelay = 10_000L
    /**
     * Passed to every record on/off sound.
     */
    private val soundVolume = 70

    // Public fields
    var uiState: CreationTraceState = CreationTraceState()
    /**
     * Constructed with this view model as its listener.
     */
    var controlsState: CreationTraceControlsState = CreationTraceControlsState(this)
    var cameraViewController: ARNativeViewController = ARNativeViewController()
    /**
     * Compose state replaced asynchronously by loadLayer, so the camera view recomposes with the
     * new layer bitmap.
     */
    var currentARBitmap: MutableState<Bitmap?> = mutableStateOf(null)
    var layers: ArrayList<ArtworkLayerDataModel> = arrayListOf()

    /**
     * Supplied by the host; it is needed only to start the app settings intent from the permission
     * dialog.
     */
    var findActivity: (() -> ComponentActivity?)? = null
    /**
     * Receives the current hint video URL and whether SmartTrace is on.
     */
    var onSmartTraceOnHelpMessageTap: ((Uri?, Boolean) -> Unit)? = null
    /**
     * Called only on the first recognized frame, with its aspect ratio.
     */
    var onFirstFrameRecognized: ((Float) -> Unit)? = null
    /**
     * If null, the start-recording progress bar does not animate or reset, though the delayed
     * recording start still fires.
     */
    var animationCoroutineScope: CoroutineScope? = null

    /**
     * Must run before the camera view reports it is initialized, because it picks the ui mode and
     * loads the first layer.
     */
    fun init(
        artworkImage: ArtworkImage?,
        artworkTab: ArtworkType,
        initialImageTransformation: ProjectDomainModel.ImageTransformation?
    ) {
        // Time-lapse recording is on unless the user stored false.
        controlsState.timelapseRecordingEnabled =
            localDataSvc.getBoolean(LocalDataKey.TimelapseEnabled, true)

        // SmartTrace starts off only when it is disabled locally, unless this is the first
        // initialization after an AR detection event was already sent
        controlsState.uiMode =
            if (!localDataSvc.getBoolean(
                    LocalDataKey.IsSmartTraceMode,
                    appConfigSvc.defaultSmartTrace
                ) &&
                (localDataSvc.getBoolean(LocalDataKey.WasSmartTraceModeInitialized, false) ||
                        !localDataSvc.getBoolean(LocalDataKey.FirstArDetectionEventSent))
            ) {
                // Off needs a stored false and either an earlier init or no AR detection event
                // sent yet. For example, on the very first init with a default of false and the
                // event already sent, the second part is false, so the mode is FirstRecognition.
                UiMode.SmartTraceOff
            } else {
                UiMode.FirstRecognition
            }

        // Save smartTrace state to local memory, for the next call
        localDataSvc.saveBoolean(
            LocalDataKey.IsSmartTraceMode,
            controlsState.uiMode != UiMode.SmartTraceOff
        )
        // After the first init this flag is true, so from then on the mode is off exactly when the
        // stored IsSmartTraceMode is false.
        localDataSvc.saveBoolean(LocalDataKey.WasSmartTraceModeInitialized, true)

        this.artworkTab = artworkTab
        this.artworkImage = artworkImage
        this.currentLayerIndex = 0
        this.artworkImage?.let {
            // Without an initial transformation, it falls back to the same default as the field
            // initializers.
            currentImageTransform = initialImageTransformation ?: ProjectServerModel.ImageTransformation(0f, 0f, 1f, 0f).toModel()

            controlsState.surfaceSize.value = it.surface

            // Controls start visible; auto-hide is skipped while waiting for the first recognition
            controlsState.controlsVisible = true
            if (controlsState.uiMode != UiMode.FirstRecognition) {
                controlsState.scheduleControlsHide()
            }

            // Skipped when the controller has no shape callback set.
            cameraViewController.changeSurfaceShape?.invoke(controlsState.surfaceSize.value)

            layers = it.traceLayers
            // Switching layers only makes sense with two or more layers.
            controlsState.layersButtonEnabled.value = layers.size > 1
            // Reads layers[0], so traceLayers is expected to hold at least one layer.
            loadLayer()

            uiState.showPlaceholder()
        }

        // Set by onClose when recording was active. It restarts recording half a second later and
        // keeps any queued hints, with its own hint delayed 2.5 s.
        if (controlsState.wasRecordingOnPause) {
            Handler(Looper.getMainLooper()).postDelayed({
                startRecording(hintDelay = 2500, clearHintQueue = false)
            }, 500)
        }
    }

    // UI === Events / Handlers ====================================================================

    fun onCameraViewInitialized() {
        uiState.cameraViewInitialized = true
        uiState.hidePlaceholder()

        // Also tells the camera controller which mode to run in.
        showHintAndControls(smartTraceEnabled = controlsState.uiMode != UiMode.SmartTraceOff)

        // Autofocus runs for 2 s and then locks. Clearing the handler first stops an earlier
        // pending lock from firing too soon.
        if (controlsState.uiMode == UiMode.SmartTraceOff) {
            autofocusHandler.removeCallbacksAndMessages(null)

            cameraViewController.enableAutofocus?.invoke()

            autofocusHandler.postDelayed({
                cameraViewController.lockFocus?.invoke()
            }, 2000)
        }

    }

    /**
     * The dialog's button opens this app's system settings page so the camera permission can be
     * granted.
     */
    fun onPermissionDenied() {
        dialogBoxSvc.showRegularDialogBox(
            title = localized("VideoPermissionTitle"),
            body = localized("VideoPermissionDescription"),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = getLocalized("VideoPermissionButton"),
                    color = DialogBoxButtonColor.Positive,
                    action = {
                        findActivity?.invoke()?.let {
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${it.packageName}")
                            )
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            // Assigning the flags replaces any earlier flags rather than adding to
                            // them.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            it.startActivity(intent)
                        }
                    }
                )
            )
        )
    }

    /**
     * Both transforms are updated, but the dumb-mode copy only while SmartTrace is off.
     */
    fun onOutlineTransformChange(transformation: ProjectServerModel.ImageTransformation) {
        if (controlsState.uiMode == UiMode.SmartTraceOff) {
            dumbModeImageTransform =
                ProjectDomainModel.ImageTransformation(transformation)
        }
        currentImageTransform =
            ProjectDomainModel.ImageTransformation(transformation)
    }

    fun onLayersButtonClick() {
        controlsState.scheduleControlsHide()
        // Cycles through the layers. With 3 layers, index 2 becomes 3 ≥ 3, so it wraps to 0.
        currentLayerIndex = if ((currentLayerIndex + 1) >= layers.size) {
            0
        } else {
            currentLayerIndex + 1
        }

        loadLayer()

        // An empty layer name hides the hint instead of showing blank text.
        if (layers[currentLayerIndex].name != "") {
            showTopHint(text = SpannedString(layers[currentLayerIndex].name))
        } else {
            uiState.hideTopHint()
        }
    }

    fun onRecordButtonClick() {
        hapticSvc.vibrate(Vibration.Lite)

        // While waiting for the first recognition, the controls stay up.
        if (controlsState.uiMode != UiMode.FirstRecognition) {
            controlsState.scheduleControlsHide()
        }

        // isRecording is cleared only when the controller confirms the stop in its callback.
        if (controlsState.isRecording) {
            audioSvc.playSound(R.raw.record_off, soundVolume = soundVolume)
            cameraViewController.stopRecording?.invoke { controlsState.isRecording = false }
        } else {
            // A tap while the auto-start countdown bar is running cancels the countdown instead of
            // starting recording.
            if (controlsState.startRecordingProgressBarPosition.isRunning == false) {
                startRecording(clearHintQueue = true)
            } else {
                audioSvc.playSound(R.raw.record_off, soundVolume = soundVolume)
                cancelStartRecording()
            }
        }
    }

    /**
     * The callback gets true only if the stop callback runs and at least one timer tick was
     * counted. If the controller has no stopRecording, the callback gets false at once.
     */
    fun onClose(callback: (Boolean) -> Unit) {
        cancelStartRecording()

        // Stored so the next init resumes recording.
        controlsState.wasRecordingOnPause = controlsState.isRecording

        cameraViewController.stopRecording?.invoke {
            controlsState.isRecording = false
            callback.invoke(controlsState.recordingTime > 0)
        } ?: run { callback.invoke(false) }
    }

    fun onRecordingResumed() {
        controlsState.isRecording = true
        audioSvc.playSound(R.raw.record_on, soundVolume = soundVolume)
        showTopHint(text = localized("TraceResumeRecordingTimeLapse"))
    }

    fun onRecordingPaused() {
        controlsState.isRecording = false
    }

    fun recordingTimerIncremented() {
        // Feeds two checks: onClose's "anything recorded" test and the recordingTime == 0 gate for
        // the auto-start countdown.
        controlsState.recordingTime += 1
    }

    fun onResetDragModeClick() {
        cameraViewController.resetOutlinePosition?.invoke()
    }

    fun onTopHintClick() {
        // A snapshot is taken only when config asks for one and the user is not a kid. Either way
        // the help callback runs, here or in pictureTaken.
        if (appConfigSvc.shouldSendARSnapshot() && !authenticationSvc.isUserAKid()) {
            cameraViewController.takeSnapshot?.invoke()
        } else {
            onSmartTraceOnHelpMessageTap?.invoke(
                uiState.topHintVideoUrl,
                controlsState.uiMode != UiMode.SmartTraceOff
            )
        }
    }

    /**
     * Opens help first, whether or not a bitmap arrived, then uploads the snapshot if there is
     * one.
     */
    fun pictureTaken(bitmap: Bitmap?) {
        onSmartTraceOnHelpMessageTap?.invoke(
            uiState.topHintVideoUrl,
            controlsState.uiMode != UiMode.SmartTraceOff
        )

        if (bitmap == null) return

        val file = bitmapSvc.saveBitmap(
            bitmap = bitmap,
            filename = "ar_snapshot.jpg",
            format = Bitmap.CompressFormat.JPEG,
            quality = 80,
            fileLocation = BitmapSvc.FileLocation.Cache
        )
        // The bitmap must not be used after this call; only the saved file goes on to the upload.
        bitmap.recycle()

        val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        // Sent under the multipart field name "file" with the cached file's name.
        val multipartBody =
            MultipartBody.Part.createFormData("file", file.name, requestFile)

        // Runs outside viewModelScope, so clearing the view model does not cancel the upload.
        GlobalScope.launch {
            try {
                val call = apiSvc.api.uploadARSnapshot(multipartBody)
                val code = call.code()
                if (call.isSuccessful) {
                    call.body()?.also {
                        APIResponse<Any>(
                            result = it,
                            error = null,
                            code = code
                        )
                        return@launch
                    }
                    APIResponse<Any>(
                        result = null,
                        error = null,
                        code = code
                    )
                    return@launch
                } else {
                    try {
                        // A missing or undecodable error body throws into the catch just below.
                        val error = Json.decodeFromString<ResponseError>(call.errorBody()!!.string())
                        APIResponse<Any>(
                            result = null,
                            error = error,
                            code = code
                        )
                    } catch (e: Exception) {
                        APIResponse<Any>(
                            result = null,
                            error = null,
                            code = code
                        )
                        return@launch
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                APIResponse<Any>(
                    result = null,
                    error = null,
                    code = 0
                )
            }
        }

    }

    /**
     * With SmartTrace off, it refocuses for 1 s, then locks focus and stops the recalibrate
     * animation. With SmartTrace on, it asks the AR controller to recalibrate.
     */
    fun onRefreshButtonClick() {
        controlsState.onRefreshBtnClick()

        autofocusHandler.removeCallbacksAndMessages(null)
        if (controlsState.uiMode == UiMode.SmartTraceOff) {
            cameraViewController.enableAutofocus?.invoke()
            autofocusHandler.postDelayed({
                cameraViewController.lockFocus?.invoke()
                controlsState.isRecalibrateButtonAnimated.value = false
            }, 1000)
        } else {
            cameraViewController.recalibrate?.invoke()
        }
    }

    fun onFirstFrameRecognized(aspectRatio: Float) {
        // When enabled, adopt the surface shape detected by AR
        if (appConfigSvc.autoDetectAspectRatio()) {
            // Only an exact ratio of 1 counts as square. For example, 1.41 maps to PaperA.
            if (aspectRatio == 1f) {
                showTopHint(text = localized("TraceSmartTraceSquareSurfaceMessage"))
            } else {
                showTopHint(text = localized("TraceSmartTraceRectangleSurfaceMessage"))
            }

            val surface =
                if (aspectRatio == 1f)
                    AROutlineLayer.Size.Square
                else
                    AROutlineLayer.Size.PaperA
            artworkImage?.surface = surface
            cameraViewController.changeSurfaceShape?.invoke(surface)
            controlsState.surfaceSize.value = surface
        }
        // Ending FirstRecognition lets taps and auto-hide work again.
        controlsState.uiMode = UiMode.Default
        controlsState.scheduleControlsHide()

        if (!wasFrameRecognized) {
            onFirstFrameRecognized?.invoke(aspectRatio)
        }

        wasFrameRecognized = true
        controlsState.isRecalibrateButtonAnimated.value = false

        if (showControlsOnFirstRecognition) {
            showControlsOnFirstRecognition = false
            controlsState.showControls()
        }

        // The auto-start countdown runs only if nothing has been recorded yet.
        if (controlsState.recordingTime == 0) {
            scheduleStartRecording()
        }
    }

    fun handleScreenTap() {
        // Taps are ignored while dragging the outline or waiting for recognition.
        if (controlsState.uiMode == UiMode.Drag) return
        if (controlsState.uiMode == UiMode.FirstRecognition) return

        if (controlsState.controlsVisible) {
            controlsState.hideControls()
        } else {
            controlsState.showControls()
        }
    }

    // ============================================= Private ====================================

    private fun startRecording(hintDelay: Long = 0, clearHintQueue: Boolean) {
        // Does nothing if already recording or time-lapse is off. Cancelling clears the countdown
        // so the delayed start cannot fire a second time.
        if (controlsState.isRecording || !controlsState.timelapseRecordingEnabled) return
        cancelStartRecording()
        audioSvc.playSound(R.raw.record_on, soundVolume = soundVolume)
        controlsState.isRecording = true

        showTopHint(
            text = if (recordingStartedAtLeastOneTime) {
                localized("TraceResumeRecordingTimeLapse")
            } else {
                localized("TraceStartRecordingTimeLapse")
            },
            delay = hintDelay,
            clearQueue = clearHintQueue
        )
        cameraViewController.startRecording?.invoke()
        recordingStartedAtLeastOneTime = true
    }

    private fun showHintAndControls(smartTraceEnabled: Boolean) {
        // With SmartTrace on, the help hint appears after 2 s and stays up; a pending hide is
        // cleared so it cannot remove the hint. With SmartTrace off, the hint shows at once with
        // auto-hide, and the recording countdown starts.
        cameraViewController.switchSmartTraceMode?.invoke(smartTraceEnabled)

        if (smartTraceEnabled) {
            hintHideHandler.removeCallbacksAndMessages(null)
            showTopHint(
                text = localized("TraceSmartTraceOnHelpMessage"),
                videoUrl = appConfigSvc.smartTraceOnVideoUrl(),
                delay = 2000,
                scheduleHide = false
            )
        } else {
            showTopHint(
                text = localized("TraceSmartTraceOffHelpMessage"),
                videoUrl = appConfigSvc.smartTraceOffVideoUrl()
            )
            if (controlsState.recordingTime == 0) {
                scheduleStartRecording()
            }
        }

        if (controlsState.uiMode != UiMode.Refresh && controlsState.uiMode != UiMode.FirstRecognition) {
            controlsState.scheduleControlsHide()
        }
    }

    /**
     * Also resets both state holders, which onCleared does not.
     */
    fun onDispose() {
        removePendingCallbacks()
        uiState.reset()
        controlsState.reset()
    }

    override fun onCleared() {
        removePendingCallbacks()
        super.onCleared()
    }

    /**
     * Clears only the four handler fields.
     */
    private fun removePendingCallbacks() {
        startRecordingHandler.removeCallbacksAndMessages(null)
        showHintHandler.removeCallbacksAndMessages(null)
        hintHideHandler.removeCallbacksAndMessages(null)
        autofocusHandler.removeCallbacksAndMessages(null)
    }

    // CreationTraceControlsState.Listener =============================================

    override fun onSmartTraceButtonClick() {
        // The new setting is the reverse of the current one: it turns on only when the mode is
        // SmartTraceOff now.
        val smartTraceOn = controlsState.uiMode == UiMode.SmartTraceOff
        localDataSvc.saveBoolean(LocalDataKey.IsSmartTraceMode, smartTraceOn)

        if (smartTraceOn) {
            controlsState.autoTrackEnabled.value = true
            // The mode must be set before onRefreshButtonClick, which picks recalibrate or
            // autofocus from it. Turning on also re-enables auto-track.
            controlsState.uiMode = UiMode.Refresh
        } else {
            controlsState.uiMode = UiMode.SmartTraceOff
        }
        onRefreshButtonClick()
        showHintAndControls(smartTraceOn)
    }

    override fun onSurfaceShapeChange(size: AROutlineLayer.Size) {
        this.artworkImage?.surface = size
        cameraViewController.changeSurfaceShape?.invoke(size)

        // The outline is reset before saving, and this save passes force = false.
        onResetDragModeClick()
        updateProjectImageTransformAndSurface(disableLocalSave = false)
    }

    override fun onDragModeChange(enabled: Boolean) {
        if (enabled) {
            hintHideHandler.removeCallbacksAndMessages(null)
            showTopHint(text = localized("TraceDragHelpMessage"))
        } else {
            uiState.hideTopHint()

            // Leaving drag mode saves the dragged transform with force = true.
            updateProjectImageTransformAndSurface(disableLocalSave = true)
        }
    }

    override fun onAutoTrackButtonClick() {
        controlsState.scheduleControlsHide()
        // Toggles the flag, tells the controller, then shows a hint matching the new value.
        controlsState.autoTrackEnabled.value = !controlsState.autoTrackEnabled.value
        cameraViewController.setAutoTrackEnabled?.invoke(controlsState.autoTrackEnabled.value)
        showTopHint(
            text = localized(
                if (controlsState.autoTrackEnabled.value)
                    "TraceAutoTrackOnMessage"
                else
                    "TraceAutoTrackOffMessage"
            )
        )
    }

    override fun onWideLensButtonClick() {
        if (controlsState.uiMode != UiMode.Refresh && controlsState.uiMode != UiMode.FirstRecognition) {
            controlsState.scheduleControlsHide()
        }

        // The callback reports success and whether the lens is now ultra-wide; on failure a dialog
        // explains that no wide lens is available.
        cameraViewController.changeLens?.invoke { result, ultraWide ->
            if (result) {
                controlsState.isWideLens.value = ultraWide
            } else {
                dialogBoxSvc.showRegularDialogBox(
                    title = localized("TraceNoWideLensDialogTitle"),
                    body = localized("TraceNoWideLensDialogBody"),
                    buttons = listOf(
                        DialogBoxButtonModel(
                            text = getLocalized("DialogBoxGotIt"),
                            color = DialogBoxButtonColor.Positive,
                        ),
                    )
                )
            }
        }
    }

    /**
     * The handler and the progress bar both run for firstStartRecordingDelay, so the bar reaches 1
     * when recording starts. Calling again restarts both from zero.
     */
    private fun scheduleStartRecording() {
        if (controlsState.timelapseRecordingEnabled) {
            startRecordingHandler.removeCallbacksAndMessages(null)
            startRecordingHandler.postDelayed({
                startRecording(clearHintQueue = false)
            }, firstStartRecordingDelay)
            animationCoroutineScope?.launch {
                controlsState.startRecordingProgressBarPosition.snapTo(0f)
                controlsState.startRecordingProgressBarPosition.animateTo(
                    1f, tween(
                    durationMillis = firstStartRecordingDelay.toInt(),
                    easing = LinearEasing
                ))
            }
        }
    }

    /**
     * Stops and zeroes the bar so onRecordButtonClick sees isRunning false on the next tap.
     */
    private fun cancelStartRecording() {
        startRecordingHandler.removeCallbacksAndMessages(null)
        animationCoroutineScope?.launch {
            controlsState.startRecordingProgressBarPosition.stop()
            controlsState.startRecordingProgressBarPosition.snapTo(0f)
        }
    }

    /**
     * Even with delay 0 the hint is posted, so it appears on a later main-loop pass, not during
     * this call. The five-second hide timer starts when the hint is shown, not when it is
     * requested.
     */
    private fun showTopHint(text: Spanned, videoUrl: Uri? = null, delay: Long = 0, scheduleHide: Boolean = true, clearQueue: Boolean = true) {
        if (clearQueue) showHintHandler.removeCallbacksAndMessages(null)
        showHintHandler.postDelayed({
            if (scheduleHide) {
                scheduleHintHide()
            }
            uiState.showTopHint(text = text, videoUrl = videoUrl)
        }, delay)
    }

    /**
     * Writes the transform into artworkImage before saving; ProjectSvc does the save in
     * viewModelScope.
     */
    private fun updateProjectImageTransformAndSurface(disableLocalSave: Boolean) {
        artworkImage?.transformation = currentImageTransform
        artworkImage?.let {
            projectSvc.updateImageProjectionAndSurface(
                coroutineScope = viewModelScope,
                imageId = it.id,
                artworkType = artworkTab,
                projection = currentImageTransform,
                surface = artworkImage?.surface,
                force = disableLocalSave,
            )
        }
    }

    private fun loadLayer() {
        // The bitmap arrives through the callback, so currentARBitmap changes after this call
        // returns.
        bitmapSvc.loadBitmapFromUri(layers[currentLayerIndex].url.toString(), callback = {
            currentARBitmap.value = it
        })
    }

    private fun scheduleHintHide() {
        // Restarting the timer means only the most recent hint's five seconds can hide the hint.
        hintHideHandler.removeCallbacksAndMessages(null)
        hintHideHandler.postDelayed({
            uiState.hideTopHint()
        }, 5_000)
    }
}
