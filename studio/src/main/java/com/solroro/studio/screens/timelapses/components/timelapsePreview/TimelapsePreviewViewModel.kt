/*
 * Drives the timelapse preview screen. On creation it loads the music list, marks a new timelapse
 * as seen, and makes sure the final-frame and full videos exist, building them on background
 * threads when they are missing. Data flows from the source video to the finalFrame file, which
 * has a last frame appended, and then to the full file, which has the chosen music muxed in.
 * uiState.videoUrl points at the full file once it is ready. Listener callbacks from
 * TimelapsePreviewState toggle overlays, preview music through AudioSvc, and rebuild the video
 * when the track or the final frame changes.
 */
package com.solroro.studio.screens.timelapses.components.timelapsePreview

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.models.domain.TimelapseDomainModel
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams
import com.solroro.studio.screens.timelapses.components.musicSelectorView.MusicFileItem
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.AudioSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.FilesSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.services.VideoAudioMuxerSvc
import com.solroro.studio.services.VideoFinalFrameSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.uri
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getTimelapsePreviewUIState(timelapseId: TimelapseId): TimelapsePreviewState {
    // The factory passes timelapseId into the constructor. Once a view model exists for this owner
    // it is reused, so a different id passed later is not applied.
    val viewModel = viewModel<TimelapsePreviewViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return TimelapsePreviewViewModel(timelapseId) as T
            }
        }
    )

    return viewModel.uiState
}

class TimelapsePreviewViewModel(val timelapseId: TimelapseId) : ViewModel(), TimelapsePreviewState.Listener,
    KoinComponent {

    /**
     * Created with this view model as its Listener, so UI events call straight into the overrides
     * below.
     */
    var uiState: TimelapsePreviewState = TimelapsePreviewState(listener = this)

    private val analyticsSvc: AnalyticsSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()
    private val filesSvc: FilesSvc by inject()
    private val audioSvc: AudioSvc by inject()
    private val videoAudioMuxerSvc: VideoAudioMuxerSvc by inject()
    private val timelapseSvc: TimelapseSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val videoFinalFrameSvc: VideoFinalFrameSvc by inject()

    /**
     * Resolved once at construction. Reading timelapseSvc here triggers its lazy injection.
     */
    private val timelapseFiles: TimelapseSvc.TimelapseVideoFiles = timelapseSvc.getTimelapseVideoFiles(timelapseId)
    /**
     * May be null. Every use below goes through a safe call, so the steps that depend on the
     * config are skipped when it is missing.
     */
    private val timelapseConfig: TimelapseDomainModel? = timelapseSvc.getTimelapseConfig(timelapseId)

    /**
     * Holds the track index from when the selector was opened, and is -1 until then. onBackPress
     * compares it with the current index to decide whether to rebuild.
     */
    private var lastSelectedTrackIndex: Int = -1

    init {
        // Must run before the coroutine below, because applyRandomMusic picks from musicItems.
        loadAudioTracks()
        uiState.canPostToSpaces = timelapseConfig?.spaceId != null
        // The isNew flag is cleared and saved right away, so only the first preview sees it as
        // true.
        timelapseConfig?.isNew?.let { isNew ->
            if (isNew) {
                timelapseConfig.isNew = false
                timelapseSvc.updateTimelapseInfo(timelapseConfig)
            }
        }

        viewModelScope.launch {
            // The missing final-frame file is built with no bitmap. The coroutine waits for it
            // before checking the full video.
            if (!timelapseFiles.finalFrame.exists()) {
                addFinalFrame(null)
            }

            // Without a full video, a random track is muxed in. Otherwise the existing file is
            // shown and the saved track index is restored.
            if (!timelapseFiles.full.exists()) {
                applyRandomMusic()
            } else {
                timelapseFiles.full.uri.let { fullVideoPath ->
                    uiState.videoUrl = fullVideoPath
                }
                timelapseConfig?.selectedMusicTrackIndex?.let { musicTrackIndex ->
                    uiState.currentMusicSelectedItem = musicTrackIndex
                }
            }
        }
    }

    private fun loadAudioTracks() {
        // Asset entries come first and the mute entry is appended last. applyRandomMusic relies on
        // this order.
        val musicFiles = filesSvc.getFilesListFromAssetsFolder("timelapse_music")

        uiState.musicItems.addAll(musicFiles)

        uiState.musicItems.add(
            MusicFileItem(
                assetPath = null,
                name = getLocalized("NoSoundTitle"),
                muteItem = true
            )
        )
    }

    /**
     * Turns the blocking service call into a suspend function by running it on a new thread and
     * resuming once it returns. The source video gets a final frame of lastFrameDuration,
     * converted to Float, and is written to finalFrame.
     */
    private suspend fun addFinalFrame(finalFrameBitmap: Bitmap?) {
        suspendCoroutine { c ->
            thread {
                videoFinalFrameSvc.addFinalFrame(
                    inputVideoFile = timelapseFiles.source,
                    outputFile = timelapseFiles.finalFrame,
                    duration = appConfigSvc.timelapseParams.lastFrameDuration.toFloat(),
                    bitmap = finalFrameBitmap,
                    videoAssetPath = "timelapse_logo.mp4"
                )
                c.resume(Unit)
            }
        }
    }

    /**
     * Uses the same thread-and-resume bridge. It muxes the audio asset into finalFrame and writes
     * the result to full. A null path from the mute entry is passed through unchanged.
     */
    private suspend fun addMusic(musicAssetPath: String?) {
        suspendCoroutine { c ->
            thread {
                videoAudioMuxerSvc.addAudioTrack(
                    video = timelapseFiles.finalFrame,
                    audioAssetPath = musicAssetPath,
                    outputVideoFile = timelapseFiles.full
                )
                c.resume(Unit)
            }
        }
    }

    /**
     * With 5 assets plus the mute entry, size is 6 and the range is 0 until 5, so the pick is from
     * 0..4. If the asset folder is empty, the range is empty and random() throws.
     */
    private fun applyRandomMusic() {
        // The last item is the "no sound" entry, so it is never picked
        uiState.currentMusicSelectedItem = (0 until uiState.musicItems.size - 1).random()
        applyCurrentMusicFile()
    }

    /**
     * Clears videoUrl so the player drops the old file while full is rewritten. The spinner stays
     * on until the coroutine finishes.
     */
    private fun applyCurrentMusicFile() {
        uiState.showProcessingSpinner = true
        uiState.videoUrl = null
        // Copy temp file to final frame location (no final frame, just a simple copy to final frame location)
        if (!timelapseFiles.finalFrame.exists()) {
            // A plain copy gives addMusic an input when no final frame was built. copyTo throws if
            // the target already exists, which the check above prevents.
            timelapseFiles.source.copyTo(timelapseFiles.finalFrame)
        }

        // Saves the chosen index so that init restores it on a later visit.
        timelapseConfig?.selectedMusicTrackIndex = uiState.currentMusicSelectedItem
        timelapseConfig?.let { config -> timelapseSvc.updateTimelapseInfo(config) }

        // The track lookup, the mux and the state reset run in order. videoUrl and the spinner
        // change only after addMusic resumes.
        viewModelScope.launch {
            // Add music
            val musicAssetPath = uiState.musicItems[uiState.currentMusicSelectedItem].assetPath
            addMusic(musicAssetPath)
            timelapseFiles.full.uri.let { fullVideoPath -> uiState.videoUrl = fullVideoPath }
            // Unmutes because opening the selector or the final-frame screen muted playback.
            uiState.muteVideo = false
            uiState.showProcessingSpinner = false
        }
    }

    fun runLoginFlow() {
        signInFlowSvc.start {}
    }

    override fun onScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_timelapse.screen_timelapse_open())
    }

    override fun onRemoveClick() {
        // Cancel has no action. Remove deletes the video, closes the timelapse dialog and pops
        // this screen.
        dialogBoxSvc.showRegularDialogBox(
            title = localized("TimelapsesDeleteTimelapseTitle"),
            body = localized("TimelapsesDeleteTimelapseDescription"),
            buttons = listOf(
                DialogBoxButtonModel(text = getLocalized("DialogBoxCancel")),
                DialogBoxButtonModel(
                    text = getLocalized("DialogBoxRemove"),
                    color = DialogBoxButtonColor.Negative,
                    action = {
                        // Removing
                        timelapseSvc.removeVideo(timelapseId)
                        timelapseSvc.hideTimelapseDialogBox()
                        navigationSvc.pop()
                    }
                )
            )
        )
    }

    /**
     * Called once the player knows the video size and duration. It sizes the view, gives the
     * duration to the controls and starts playback.
     */
    override fun onVideoLoaded(size: Size, videoDuration: Long) {
        uiState.showLoading = false
        uiState.videoState.videoLoaded(size)
        uiState.videoControlsState.videoLoaded(videoDuration)
        uiState.videoControlsState.onPlay()
    }

    override fun onShareBtnClick() {
        try {
            // Shares only when the service returns a file that still exists on disk, and sends it
            // as an MP4.
            viewModelScope.launch {
                analyticsSvc.log(CPXAnalyticsEvent.screen_timelapse.btn_timelapse_download())
                // Retrieving final video
                timelapseSvc.getTimelapseExistingFile(timelapseId)?.let { existingFile ->
                    if (existingFile.exists()) {
                        // sharing
                        shareIntentSvc.shareFile(existingFile, "video/mp4", "Draw_with_Solroro")
                    }
                }
            }
        } catch (e: Exception) {
            // Error sharing video
            e.printStackTrace()
        }
    }

    /**
     * Returns early when there is no bitmap and no forced default. The revert button calls this
     * with null and true to rebuild the final frame without a bitmap.
     */
    override fun onFinalFrameViewResult(finalFrameBitmap: Bitmap?, forceDefaultFinalFrame: Boolean) {
        uiState.finalFrameScreenVisible = false

        if (finalFrameBitmap == null && !forceDefaultFinalFrame) {
            return
        }
        if (timelapseFiles.source.exists()) {
            uiState.showProcessingSpinner = true
            uiState.videoUrl = null

            // Rebuilds finalFrame and then the full video. applyCurrentMusicFile launches its own
            // coroutine, so revertButtonVisible is set before the music mux finishes.
            viewModelScope.launch {
                // Add final frame
                addFinalFrame(finalFrameBitmap)
                // Add music
                applyCurrentMusicFile()

                // Only a custom bitmap shows the revert button. The forced default path leaves it
                // hidden.
                if (!forceDefaultFinalFrame) {
                    uiState.revertButtonVisible = true
                }
            }
        }
    }

    /**
     * Remembers the track on open, so onBackPress can skip the rebuild when the choice did not
     * change. Muting the video lets the previewed track be heard alone.
     */
    override fun onMusicBtnClick() {
        lastSelectedTrackIndex = uiState.currentMusicSelectedItem
        uiState.muteVideo = true
        uiState.musicSelectorVisible = true
        // Starts previewing the current track in the same way a tap on it would.
        onMusicItemSelected(uiState.currentMusicSelectedItem)
    }

    override fun onCameraBtnClick() {
        uiState.muteVideo = true
        uiState.finalFrameScreenVisible = true
    }

    override fun onRevertBtnClick() {
        uiState.revertButtonVisible = false
        onFinalFrameViewResult(null, true)
    }

    override fun onPostToSpacesBtnClick() {
        // canPostToSpaces was set in init from whether a spaceId exists. Without one, an
        // explanatory dialog is shown instead.
        if (!uiState.canPostToSpaces) {
            dialogBoxSvc.showRegularDialogBox(
                title = localized("TimelapseCantShareTitle"),
                body = localized("TimelapseCantShareDescription"),
                buttons = listOf(
                    DialogBoxButtonModel(
                        text = getLocalized("DialogBoxGotIt"),
                        color = DialogBoxButtonColor.Positive
                    )
                )
            )
            return
        }

        // Proceeds only when a final file exists and a space is known. A signed-out user is
        // offered the login flow instead of navigation.
        val fullVideoPath = timelapseSvc.getTimelapseExistingFile(timelapseId)?.let { video ->
            video.uri
        }
        if (fullVideoPath != null) {
            timelapseConfig?.spaceId?.let { spaceId ->
                timelapseConfig.experienceId.let { experienceId ->
                    if (authenticationSvc.isUserLoggedIn()) {
                        navigationSvc.navigate(
                            route = ScreenRoute.AddSpacePostScreen,
                            navParams = AddSpacePostNavParams(
                                spaceId = spaceId.rawValue,
                                experienceId = experienceId.rawValue,
                                videoUri = fullVideoPath
                            )
                        )
                    } else {
                        dialogBoxSvc.showRegularDialogBox(
                            title = localized("SpacePostAccessDeniedDialogBoxTitle"),
                            body = localized("SpacePostAccessDeniedDialogBoxDescriptionUser"),
                            buttons = listOf(
                                DialogBoxButtonModel(
                                    text = getLocalized("DialogBoxCancel"),
                                    color = DialogBoxButtonColor.Neutral
                                ),
                                DialogBoxButtonModel(
                                    text = getLocalized("SpacePostAccessDeniedDialogBoxPositiveActionUser"),
                                    color = DialogBoxButtonColor.Positive,
                                    action = {
                                        runLoginFlow()
                                    }
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Closes whichever overlay is open, checking the selector first. With neither open, nothing
     * happens. Closing the selector stops the preview and rebuilds only if the track changed, for
     * example opened on 2 and left on 4.
     */
    override fun onBackPress() {
        when {
            uiState.musicSelectorVisible -> {
                uiState.musicSelectorVisible = false
                audioSvc.stop()

                if (lastSelectedTrackIndex != uiState.currentMusicSelectedItem) {
                    applyCurrentMusicFile()
                } else {
                    uiState.muteVideo = false
                }
            }

            uiState.finalFrameScreenVisible -> {
                uiState.finalFrameScreenVisible = false
                uiState.muteVideo = false
            }
        }
    }

    /**
     * Stores the index and previews that track on a loop. The mute entry, or any entry without a
     * path, stops playback instead.
     */
    override fun onMusicItemSelected(index: Int) {
        uiState.currentMusicSelectedItem = index
        val selectedItem = uiState.musicItems[index]
        selectedItem.assetPath.let { it ->
            if (selectedItem.muteItem || it == null) {
                audioSvc.stop()
            } else {
                audioSvc.playAssetSound(it, loop = true)
            }
        }
    }
}
