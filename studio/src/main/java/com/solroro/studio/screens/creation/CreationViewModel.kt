/*
 * Backs the creation screen. It reads the navigation params once from the cache and applies the
 * experience to the shared CreationScreenState. It then reacts to lifecycle, tab, video,
 * picture-in-picture and back events by changing that state and calling the injected services. Tab
 * switches drive most of the work: leaving Trace stops trace recording through
 * creationTraceViewController, entering Trace picks the outline transform and starts AR timing,
 * and index 0 maximizes the video while other tabs minimize it. Screen and AR time are measured
 * from onScreenResume to onPause and reported there. Back handling chains saveTimelapse (on
 * Trace), then finishTrace, then goBack, so recorded timelapses are merged before the screen is
 * popped.
 */
package com.solroro.studio.screens.creation

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorState
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.videoView.Mode
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ProjectImageId
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.screens.creation.components.creationTrace.CreationTraceViewController
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.HistoryDataSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.LogReportSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PictureInPictureSvc
import com.solroro.studio.services.ProjectSvc
import com.solroro.studio.services.RateAppSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.services.VideoControlsHelperSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.compose.aspectRatio
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import kotlin.math.roundToInt

/**
 * Implements CreationScreenState.Listener and passes itself as that listener when it creates
 * uiState; onTabChange and photoEditorAndImageCropperVisibility are the overridden members.
 */
class CreationViewModel(creationNavParamsId: CreationNavParams.Id) : BaseViewModel(),
    CreationScreenState.Listener {
    /**
     * Koin's inject delegate resolves each service lazily, on first access rather than at
     * construction.
     */
    private val cacheSvc by inject<CacheSvc>()
    private val timelapseSvc by inject<TimelapseSvc>()
    private val navigationSvc by inject<NavigationSvc>()
    private val projectSvc by inject<ProjectSvc>()
    private val analyticsSvc by inject<AnalyticsSvc>()
    private val appConfigSvc by inject<AppConfigSvc>()
    private val snackBarSvc by inject<SnackBarSvc>()
    private val rateAppSvc by inject<RateAppSvc>()
    private val localDataSvc by inject<LocalDataSvc>()
    private val logReportSvc by inject<LogReportSvc>()
    private val authenticationSvc by inject<AuthenticationSvc>()
    private val pictureInPictureSvc by inject<PictureInPictureSvc>()
    private val hapticSvc by inject<HapticSvc>()
    private val historyDataSvc by inject<HistoryDataSvc>()

    /* Session length in seconds after which the user counts as having watched at least 5 minutes */
    val minCreationSessionForAppReview = 300
    /**
     * The appConfigSvc value is multiplied by 1000 to give the milliseconds that postDelayed
     * expects; a value of 60 makes the stop timer fire every 60_000 ms. Reading it here resolves
     * appConfigSvc during construction.
     */
    private val stopProjectTimeout = appConfigSvc.stopProjectTimeout * 1000L
    /**
     * Main-looper handler used only for the periodic stop timer, so
     * removeCallbacksAndMessages(null) in unScheduleStopProjectTimer clears just that timer.
     */
    private val stopProjectHandler = Handler(Looper.getMainLooper())
    private val videoControlsHelperSvc by inject<VideoControlsHelperSvc>()
    /**
     * The params are taken out of the cache with removeData under the given id. When nothing is
     * found, params is null: initExperience then shows the generic error dialog, and onVideoLoaded
     * skips its params block.
     */
    private val params =
        cacheSvc.removeData(creationNavParamsId, CreationNavParams::class.java)
    /**
     * Null when params is null. Most reads below fall back to empty strings or false, but
     * finishTrace dereferences it with !!.
     */
    var experience: ExperienceDomainModel? = params?.experience // mutable copy of provided exp
    /**
     * derivedStateOf recomputes from the snapshot state read in the block. On Space it is false;
     * on Studio it is true only while the video controls are hidden; on Artwork and Trace it is
     * true.
     */
    val helpButtonVisible: Boolean by derivedStateOf {
        (currentCreationTab != ExperienceDomainModel.CreationTab.Studio || !videoControlsHelperSvc.videoControlsVisible) && currentCreationTab != ExperienceDomainModel.CreationTab.Space
    }
    /**
     * Wall-clock start of the current visit in ms, set in onScreenResume; onPause subtracts it to
     * get the screen session length.
     */
    private var creationSessionStartTime: Long = 0
    /**
     * AR time in ms accumulated during the current visit. It grows when leaving Trace or pausing
     * and is reset in onScreenResume.
     */
    private var arSessionDuration: Long = 0
    /**
     * Bridge to the trace view; saveTimelapse stops recording only through its onTraceViewClose
     * callback.
     */
    val creationTraceViewController = CreationTraceViewController()
    /**
     * Supplier of the hosting activity, set from outside. onRotateVideoBtn uses it to request
     * orientation and makes no request while it is null or returns null.
     */
    private var findActivity: (() -> ComponentActivity?)? = null
    /**
     * Compose state, filled from the params in initExperience.
     */
    var videoUrl by mutableStateOf<Uri?>(null)

    /**
     * Start of the running AR measurement, where 0 means none is running. Each flush adds now
     * minus this value to arSessionDuration and then sets it back to 0.
     */
    private var lastArSessionStartTime: Long = 0

    /**
     * Must be declared before the init block, which reads it.
     */
    var uiState: CreationScreenState = CreationScreenState(this)
    /**
     * Null until set from outside. It is read here only through ?. calls, so a missing selector
     * behaves as if no artwork were selected.
     */
    var artworkSelectorUIState: ArtworkSelectorState? by mutableStateOf(null)

    /**
     * When true, back from a non-Studio tab returns to Studio instead of leaving. It is set when
     * entering Studio, or at video load when no image is preselected.
     */
    private var wasStudioTabVisited = false

    /**
     * Video mode to restore when picture-in-picture ends.
     */
    private var beforePIPVideoMode: Mode = Mode.Maximized

    /**
     * Runs after every field declared above it, so params, experience and uiState are ready.
     * Order: record history, observe picture-in-picture, register the force-stop callback, push
     * the initial video mode, start the stop timer, then apply the experience.
     */
    init {
        experience?.let {
            historyDataSvc.addHistoryItem(it)
        }
        viewModelScope.launch {
            // snapshotFlow emits the current value when collection starts and then each change, so
            // the handler also runs once at start with the initial value. Collection ends when
            // viewModelScope is cancelled.
            snapshotFlow { pictureInPictureSvc.pictureInPictureModeEnabled }.collect {
                onPictureInPictureModeChanged(it)
            }
        }
        // When the picture-in-picture service forces the player to stop, the controller's
        // forcePause is invoked if one is set.
        pictureInPictureSvc.setPlayerForceStopCallback {
            uiState.videoControlsState.controller.forcePause?.invoke()
        }
        pictureInPictureSvc.setMode(uiState.videoMode.value)
        scheduleStopProjectTimer()
        initExperience()
    }

    fun getFindActivity(): (() -> ComponentActivity?)? {
        return findActivity
    }

    fun setFindActivity(findActivity: (() -> ComponentActivity?)?) {
        this.findActivity = findActivity
    }

    /**
     * Entering PiP saves the current video mode, maximizes the video and hides the bars and the
     * rotate button. Leaving restores the saved mode and the bars, and shows the rotate button
     * only for landscape video. Example: Minimized before PiP, Maximized during PiP, Minimized
     * again afterwards.
     */
    private fun onPictureInPictureModeChanged(enablePip: Boolean) {
        if (enablePip) {
            beforePIPVideoMode = uiState.videoMode.value
            uiState.videoMode.value = Mode.Maximized
            uiState.creationBottomBarVisible = false
            uiState.toolBarVisible = false
            uiState.showVideoRotateButton = false
        } else {
            uiState.videoMode.value = beforePIPVideoMode
            uiState.creationBottomBarVisible = true
            uiState.toolBarVisible = true
            uiState.showVideoRotateButton = uiState.videoState.isVideoLandscape
        }
    }

    /**
     * Marks the screen as open for picture-in-picture and resets timelapse session info before the
     * shared resume steps. onResume runs those resume steps without these two.
     */
    fun onScreenOpen() {
        pictureInPictureSvc.setCreationScreenOpened(true)

        timelapseSvc.resetSessionInfo()
        onScreenResume()
    }

    fun onScreenClose() {
        // save the scale of the last video play
        localDataSvc.saveFloat(
            LocalDataKey.LastVideoViewScale,
            uiState.videoState.minimizedVideoScale
        )
    }

    /**
     * Restarts screen timing and clears AR time for a new visit. AR timing restarts only when
     * Trace is selected and artwork is chosen.
     */
    fun onScreenResume() {
        creationSessionStartTime = System.currentTimeMillis()
        arSessionDuration = 0
        if (currentCreationTab == ExperienceDomainModel.CreationTab.Trace) {
            if (artworkSelectorUIState?.selectedArtworkImage != null) {
                lastArSessionStartTime = System.currentTimeMillis()
            }
        }
        // Missing ids are sent as empty strings, and a missing experience is sent as not live.
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_creation.screen_creation_open(
                experience?.id?.rawValue ?: "",
                projectSvc.getCurrentProject()?.currentSession?.id?.rawValue ?: "",
                experience?.isLive ?: false
            )
        )
    }

    /* Rotate screen orientation */
    fun onRotateVideoBtn() {
        // Rotation is allowed when returning from landscape, while the video has not ended, or for
        // live video. After a non-live video ends, the user can still return to portrait but
        // cannot enter landscape.
        if (uiState.videoControlsState.screenRotationLandscape ||
            !uiState.videoControlsState.videoEnded || uiState.isLive
        ) {
            hapticSvc.vibrate(HapticSvc.Vibration.Lite)
            // The flag is flipped first, and the requested orientation follows the new value:
            // false gives portrait, true gives landscape.
            uiState.videoControlsState.screenRotationLandscape =
                !uiState.videoControlsState.screenRotationLandscape // change value
            uiState.animateVideoRotateButtonToggle =
                !uiState.animateVideoRotateButtonToggle // change value

            // The flags above are toggled even when no activity is available to receive the
            // orientation request.
            findActivity?.let { findActivity ->
                findActivity()?.requestedOrientation =
                    if (!uiState.videoControlsState.screenRotationLandscape) SCREEN_ORIENTATION_PORTRAIT
                    else SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    /**
     * In landscape the first condition in onRotateVideoBtn holds, so this returns the screen to
     * portrait.
     */
    fun endVideoBannerShowed() {
        if (uiState.videoControlsState.screenRotationLandscape) {
            onRotateVideoBtn()
        }
    }

    /* Called at video start */
    fun onVideoLoaded(size: Size, videoDuration: Long) {
        // Runs once per ViewModel; later loads return here without touching state.
        if (uiState.videoLoaded) return

        // Width over height. For example, 1920x1080 gives about 1.78, so the rotate button shows,
        // while 1080x1920 gives 0.56 and hides it. Rational receives the sizes rounded to whole
        // pixels.
        val aspectRatio = size.aspectRatio()
        uiState.showVideoRotateButton = aspectRatio > 1f

        uiState.videoLoaded = true
        uiState.videoState.videoLoaded(size)
        pictureInPictureSvc.setAspectRatio(Rational(size.width.roundToInt(), size.height.roundToInt()))
        uiState.videoControlsState.videoLoaded(videoDuration)

        params?.also {
            // In no-instructor mode the video pauses when there is no preselected image, and is
            // hidden when there is one.
            if (it.noInstructorMode) {
                if (it.preSelectedImage == null) {
                    uiState.videoControlsState.isPlaying.value = false
                } else {
                    uiState.hideVideo()
                }
            }

            // preselect artwork image into the UI
            it.preSelectedImage?.let { params ->
                artworkSelectorUIState?.preSelectItemWithIdAndType(params.id, params.type)
                // Switching through onTabChange runs the usual Trace entry steps: AR timing,
                // outline transform and photo upload.
                onTabChange(uiState.creationTabs.indexOfFirst { it.tab == ExperienceDomainModel.CreationTab.Trace })
            } ?: run {
                // Without a preselected image the user starts on Studio, so Studio counts as
                // visited.
                wasStudioTabVisited = true
            }
            // delay of hide loading Screen after video loaded
            Handler(Looper.getMainLooper()).postDelayed({
                uiState.loadingState = LoadingState.Hidden
            }, 500)
        }
    }

    /* Skip intro button tap */
    fun onSkipIntroButton() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_creation_studio.btn_skip_intro(
                experience?.id?.rawValue ?: "",
            )
        )
        uiState.videoControlsState.skipIntro()
    }

    /* On back button and swipe back call this method */
    fun handleBackGesture() {
        // Precedence: leave landscape first; ignore back while a timelapse is saving or the video
        // is processing; return to Studio if it was visited and is not current; otherwise leave.
        // The timelapse is saved before leaving only on Trace without a Studio visit. Example:
        // opened straight into Trace with a preselected image, back saves and leaves; opened on
        // Studio and then moved to Trace, back goes to tab 0.
        if (uiState.videoControlsState.screenRotationLandscape) {
            onRotateVideoBtn()
        } else {
            if (!uiState.isTimelapseSavingInProgress && !uiState.showVideoProcessingSpinner) {
                if (currentCreationTab != ExperienceDomainModel.CreationTab.Studio && wasStudioTabVisited) {
                    onTabChange(0)
                } else {
                    if (!wasStudioTabVisited && currentCreationTab == ExperienceDomainModel.CreationTab.Trace) {
                        saveTimelapse(pause = false, endAction = {
                            finishTrace()
                        })
                    } else {
                        finishTrace()
                    }
                }
            }
        }
    }

    /* On back button click */
    fun onBackButton() {
        // Unlike handleBackGesture, this skips the landscape and in-progress checks and leaves the
        // screen. From Trace it saves the timelapse first; from other tabs it leaves directly.
        if (currentCreationTab == ExperienceDomainModel.CreationTab.Trace) {
            saveTimelapse(pause = false, endAction = { finishTrace() })
        } else {
            finishTrace()
        }
    }

    /* Merges recorded timelapses, if any, then leaves the screen */
    private fun finishTrace() {
        // With recorded timelapses, goBack waits for the merge callback; otherwise it runs at
        // once. The merge reads experience with !!, so experience must be set here.
        if (timelapseSvc.timelapseRecorded) {
            timelapseSvc.mergeRecordedTimelapses(
                sessionId = uiState.sessionId,
                thumbnailUrl = experience!!.thumbnail,
                experienceName = experience!!.name,
                experienceId = experience!!.id.rawValue,
                spaceId = experience!!.spaceId?.rawValue,
            ) {
                goBack()
            }
        } else {
            goBack()
        }
    }

    /* Getter for current visible tab */
    val currentCreationTab: ExperienceDomainModel.CreationTab
        get() {
            // An out-of-range index resolves to the first tab through getCreationTab.
            return getCreationTab(uiState.selectedPageIndex).tab
        }

    /* Called when the user switches creation tab */
    override fun onTabChange(index: Int) {
        // Both tabs are resolved before selectedPageIndex changes, so fromTab is the tab being
        // left.
        val fromTab = getCreationTab(uiState.selectedPageIndex)
        val toTab = getCreationTab(index)
        if (toTab.tab == ExperienceDomainModel.CreationTab.Studio) {
            wasStudioTabVisited = true
        }
        // Logged before the enabled check, so taps on disabled tabs are reported too.
        analyticsSvc.log(
            when (toTab.tab) {
                ExperienceDomainModel.CreationTab.Studio -> CPXAnalyticsEvent.screen_creation.creation_studio_tab_tap(
                    experience?.id?.rawValue ?: "",
                    projectSvc.getCurrentProject()?.currentSession?.id?.rawValue ?: ""
                )

                ExperienceDomainModel.CreationTab.Artwork -> CPXAnalyticsEvent.screen_creation.creation_artwork_tab_tap(
                    experience?.id?.rawValue ?: "",
                    projectSvc.getCurrentProject()?.currentSession?.id?.rawValue ?: ""
                )

                ExperienceDomainModel.CreationTab.Trace -> CPXAnalyticsEvent.screen_creation.creation_trace_tab_tap(
                    experience?.id?.rawValue ?: "",
                    projectSvc.getCurrentProject()?.currentSession?.id?.rawValue ?: ""
                )

                ExperienceDomainModel.CreationTab.Space -> CPXAnalyticsEvent.screen_creation.creation_spaces_tab_tap(
                    experience?.id?.rawValue ?: "",
                    projectSvc.getCurrentProject()?.currentSession?.id?.rawValue ?: ""
                )
            }
        )

        // if switched tab is disabled, show error message
        if (!toTab.enabled) {
            // The selection stays unchanged for a disabled tab; Studio and Space show no message.
            if (toTab.tab == ExperienceDomainModel.CreationTab.Trace)
                snackBarSvc.showSnackBar(getLocalized("CreationNoTrace"), SnackbarPosition.High)
            if (toTab.tab == ExperienceDomainModel.CreationTab.Artwork)
                snackBarSvc.showSnackBar(getLocalized("CreationNoArtwork"), SnackbarPosition.High)
        } else {
            // leaving Trace Tab
            if (fromTab.tab == ExperienceDomainModel.CreationTab.Trace &&
                toTab.tab != ExperienceDomainModel.CreationTab.Trace
            ) {
                // pause=true keeps the user on the screen and passes no end action.
                saveTimelapse(true)
            }

            // entering Trace tab
            if (toTab.tab == ExperienceDomainModel.CreationTab.Trace) {
                val artworkImage = artworkSelectorUIState?.selectedArtworkImage?.artworkImage

                // start measuring the AR session
                if (artworkImage != null) {
                    // AR timing starts only when artwork is chosen.
                    lastArSessionStartTime = System.currentTimeMillis()
                }
                // try to upload photo
                if (artworkImage != null && artworkImage.type == ArtworkType.Photo) {
                    // Photo artwork is uploaded in the background only when config allows it and
                    // the user is not a kid.
                    if (appConfigSvc.canUploadPPToTheServer()
                        && !authenticationSvc.isUserAKid()
                    ) {
                        viewModelScope.launch {
                            projectSvc.uploadPPImage(artworkImage.id)
                        }
                    }
                }

                // change uiState.initialOutlineTransform
                projectSvc.getCurrentProject()?.let {
                    if (artworkImage == null) {
                        uiState.initialOutlineTransform = null
                    } else {
                        if (artworkImage.type == ArtworkType.Gallery) {
                            // update initialOutlineTransform and surface
                            val artworkId = ProjectImageId(artworkImage.id)
                            // find image in the project
                            val projectImage = it.images.find { i -> i.id == artworkId }
                            // When the project lacks the image, an update is requested and Trace
                            // starts without an initial transform.
                            if (projectImage == null) {
                                // need an update from the server
                                viewModelScope.launch {
                                    projectSvc.updateImage(artworkId.rawValue)
                                }
                                uiState.initialOutlineTransform = null
                            } else {
                                uiState.initialOutlineTransform = projectImage.transformation
                                artworkImage.surface = projectImage.surface
                            }
                        } else {
                            uiState.initialOutlineTransform = artworkImage.transformation
                        }
                    }
                } ?: run {
                    uiState.initialOutlineTransform = null
                }
            } else {
                // Leaving for a non-Trace tab closes any running AR measurement. For example,
                // entering at 10_000 ms and leaving at 70_000 ms adds 60_000 ms.
                if (lastArSessionStartTime != 0L) {
                    arSessionDuration += System.currentTimeMillis() - lastArSessionStartTime
                    lastArSessionStartTime = 0
                }
            }

            // Stored only for enabled tabs, after the steps above that read the old index.
            uiState.selectedPageIndex = index

            // resume video
            if (index == 0) {
                if (uiState.videoMode.value == Mode.Hidden)
                    uiState.videoControlsState.onPlay()

                uiState.videoMode.value = Mode.Maximized
                pictureInPictureSvc.setMode(uiState.videoMode.value)
            } else {
                if (uiState.videoMode.value != Mode.Hidden) {
                    uiState.videoMode.value = Mode.Minimized
                    pictureInPictureSvc.setMode(uiState.videoMode.value)
                }
            }
        }
    }

    /* Asks whether to discard the timelapse being processed */
    fun onVideoSaveCancel() {
        // The Back button has no action. Discard hides the spinner, turns off
        // uiState.handleLifeCycle, sets videoMergeCancelled and leaves through goBack without
        // waiting for the merge.
        dialogBoxSvc.showRegularDialogBox(
            title = "TraceDiscardTimelapseDialogBoxTitle".localized(),
            body = "TraceDiscardTimelapseDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = getLocalized("DialogBoxBack"),
                    color = DialogBoxButtonColor.Neutral
                ),
                DialogBoxButtonModel(
                    text = getLocalized("DialogBoxDiscard"),
                    color = DialogBoxButtonColor.Yellow,
                    action = {
                        uiState.showVideoProcessingSpinner = false
                        uiState.handleLifeCycle = false
                        timelapseSvc.videoMergeCancelled = true
                        goBack()
                    }
                )
            )
        )
    }

    /**
     * Stops the trace recording, then runs endAction
     *
     * @param pause true when only leaving the Trace tab, false when leaving the screen
     */
    private fun saveTimelapse(pause: Boolean, endAction: (() -> Unit)? = null) {
        // The processing spinner shows only when leaving the screen with recorded timelapses; a
        // tab switch uses the dimming loader instead.
        if (!pause && timelapseSvc.timelapseRecorded)
            uiState.showVideoProcessingSpinner = true
        // When a trace view close callback is set, recording stops through it and the rest runs in
        // its completion. When none is set, endAction runs at once.
        creationTraceViewController.onTraceViewClose?.let {
            logReportSvc.addLogLine(
                tag = "CreationViewModel",
                line = "stop recording called in creationViewModel.saveTimelapse"
            )
            Log.v("AR_CAMERA_VIEW", "stop recording called in creationViewModel.saveTimelapse")
            if (pause)
                uiState.loadingState = LoadingState.VisibleDimming()
            uiState.isTimelapseSavingInProgress = true
            // Completion: unless recording was cancelled, the session's recorded videos are
            // cleared in timelapseSvc. The loaders and the in-progress flag then reset before
            // endAction, so handleBackGesture accepts back again.
            it { videoRecordingCancelled ->
                if (!videoRecordingCancelled) {
                    timelapseSvc.clearSessionRecordedVideos()
                }
                uiState.loadingState = LoadingState.Hidden
                uiState.isTimelapseSavingInProgress = false
                endAction?.invoke()
            }
        } ?: run {
            uiState.showVideoProcessingSpinner = false
            endAction?.invoke()
        }
    }

    /**
     * Closes the visit: stops the timer, totals screen and AR time, then logs and stops the
     * project. Live experiences report position and duration as 0.
     */
    fun onPause() {
        unScheduleStopProjectTimer()

        val videoPosition =
            if (experience?.isLive == true) 0L else uiState.videoControlsState.currentVideoPosition
        val videoDuration =
            if (experience?.isLive == true) 0 else (uiState.videoControlsState.videoDuration?.toInt()
                ?: 0)

        val screenSessionDuration = System.currentTimeMillis() - creationSessionStartTime
        // Integer division drops partial seconds; 125_900 ms gives 125 s.
        val screenSessionDurationSeconds = (screenSessionDuration / 1000L).toInt()

        // Flushes any running AR measurement so time spent in Trace up to now is counted.
        if (lastArSessionStartTime != 0L) {
            arSessionDuration += System.currentTimeMillis() - lastArSessionStartTime
            lastArSessionStartTime = 0
        }
        val arSessionDurationSeconds = (arSessionDuration / 1000L).toInt()

        // check for app review
        GlobalScope.launch {
            analyticsSvc.log(
                CPXAnalyticsEvent.screen_creation.screen_creation_close(
                    experience?.id?.rawValue ?: "",
                    projectSvc.getCurrentProject()?.currentSession?.id?.rawValue ?: "",
                    screenSessionDurationSeconds,
                    arSessionDurationSeconds,
                    videoDuration,
                    videoPosition.toInt(),
                    (experience?.isLive == true) || uiState.projectCompleted.value
                )

            )

            // The comparison is strict: exactly 300 s does not set the flag, while 301 s does.
            if ((screenSessionDurationSeconds) > minCreationSessionForAppReview) {
                localDataSvc.saveBoolean(
                    LocalDataKey.UserWatchedAtLeast5MinutesExperience,
                    true
                )
            }

            // Uses the position captured before the launch, not a later one.
            projectSvc.stopProject(videoPosition, uiState.projectCompleted.value)
        }
    }

    /**
     * Restarts the stop timer and session timing, and resumes the project in the background with
     * the live flag.
     */
    fun onResume() {
        scheduleStopProjectTimer()
        onScreenResume()
        viewModelScope.launch {
            projectSvc.resumeProject(experience?.isLive == true)
        }
    }

    private fun unScheduleStopProjectTimer() {
        stopProjectHandler.removeCallbacksAndMessages(null)
    }

    /**
     * A one-shot delay. stopProject schedules the next one, so the call repeats every
     * stopProjectTimeout ms until unScheduleStopProjectTimer runs.
     */
    private fun scheduleStopProjectTimer() {
        stopProjectHandler.postDelayed({
            stopProject()
        }, stopProjectTimeout)
    }

    /**
     * Periodic counterpart of the stop in onPause, without analytics. It stops the project at the
     * current position, or 0 for live.
     */
    private fun stopProject() {
        val videoPosition =
            if (experience?.isLive == true) 0L else uiState.videoControlsState.currentVideoPosition

        GlobalScope.launch {
            projectSvc.stopProject(videoPosition, uiState.projectCompleted.value)
        }

        scheduleStopProjectTimer()
    }

    /* Click on (i) tip in SmartTrace toolbar */
    fun onSmartTraceHelpMessageTap(videoUrl: Uri?, smartTraceOn: Boolean) {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_creation_trace.btn_ar_recognition_help_video(
                smartTraceOn
            )
        )
        // The current position is stored as the playback position and the player is seeked to it
        // before navigating. The videoUrl parameter shadows the property of the same name, and a
        // null URL skips navigation.
        uiState.videoControlsState.videoPlaybackPosition.value =
            uiState.videoControlsState.currentVideoPosition
        uiState.videoControlsState.controller.seekTo?.invoke(uiState.videoControlsState.currentVideoPosition)

        videoUrl?.let {
            navigationSvc.navigate(
                ScreenRoute.VideoScreen,
                VideoScreenNavParams(
                    videoUrl = it
                )
            )
        }
    }

    /* Whether the image cropper or the photo editor is visible */
    override val photoEditorAndImageCropperVisibility: State<Boolean>
        get() = derivedStateOf { (artworkSelectorUIState?.imageCropperVisibility ?: false) || (artworkSelectorUIState?.photoEditorVisibility ?: false) }

    /* Set onFirstFrameRecognized event and send analytics only first time */
    fun onFirstFrameRecognized(aspectRatio: Float) {
        // The flag is saved before logging, so the event is sent only while the stored flag is
        // still unset.
        if (!localDataSvc.getBoolean(
                LocalDataKey.FirstArDetectionEventSent
            )
        ) {
            localDataSvc.saveBoolean(
                LocalDataKey.FirstArDetectionEventSent,
                true
            )
            analyticsSvc.log(
                CPXAnalyticsEvent.screen_creation_trace.first_ar_detection(
                    experience?.id?.rawValue ?: "",
                    experience?.name ?: ""
                )
            )
        }
    }

    /* Share initial transform of smart trace object */
    fun onDumbModeTransformUpdate(transform: ProjectServerModel.ImageTransformation?) {
        // A null transform clears the stored initial transform; otherwise it is converted with
        // toModel.
        uiState.initialDumbModeTransform = transform?.toModel()
    }


    // Recording was started at least one time
    fun onRecordingStarted() {
        uiState.wasRecordingStartedAtLeastOneTime = true
    }

    /* Tab at the given index, or the first tab when the index is out of range */
    private fun getCreationTab(index: Int): CreationScreenTab {
        // Requires creationTabs to be non-empty. With 4 tabs, index 4 or -1 returns tab 0.
        if (index >= 0 && index < uiState.creationTabs.size) {
            return uiState.creationTabs[index]
        }
        return uiState.creationTabs[0]
    }

    /**
     * Order: hide the spinner, run onPause (timer, report, project stop), hide the loader, then
     * post the rest to the main looper.
     */
    private fun goBack() {
        uiState.showVideoProcessingSpinner = false
        onPause()
        uiState.loadingState = LoadingState.Hidden
        // Posting runs the navigation in a later main-thread message, after the current call
        // returns. It stays on the main thread even when goBack is reached from a merge or dialog
        // callback.
        Handler(Looper.getMainLooper()).post {
            pictureInPictureSvc.setCreationScreenOpened(false)
            navigationSvc.pop(NavigationTransition.SlideHorizontally)
            logReportSvc.addLogLine(
                "CreationViewModel",
                "back from creation. timelapseRecorded:" + timelapseSvc.timelapseRecorded
            )
            // timelapseRecorded is read when the posted block runs, not when goBack was called.
            if (timelapseSvc.timelapseRecorded) {
                timelapseSvc.showWatchTimelapseButton()
            }
        }
    }

    /**
     * Applies the experience to uiState. Any exception, including the one thrown here when params
     * or experience is missing, is wrapped, recorded to Crashlytics and shown as the generic error
     * dialog.
     */
    private fun initExperience() {
        try {
            if (params != null && experience != null) {
                // Live experiences lock the controls and hide the minimized controls. Others get
                // the first session's intro duration multiplied by 1000: 12 gives 12_000, and no
                // session gives 0.
                if (experience!!.isLive) {
                    uiState.videoControlsState.lockControls = true
                    uiState.isLive = true
                    uiState.videoControlsState.isLive = true
                    uiState.setShouldShowMinimizedControls(false)
                } else {
                    uiState.videoControlsState.introDuration =
                        (experience!!.sessions.getOrNull(0)?.introDuration ?: 0) * 1000
                }
                // a tab is enabled when the experience lists no tabs or lists this one
                for (tab in uiState.creationTabs) {
                    // For example, an experience listing only Studio and Trace leaves Artwork and
                    // Space disabled, so onTabChange refuses them.
                    tab.enabled = experience!!.creationTabs == null ||
                        experience!!.creationTabs!!.isEmpty() ||
                        experience!!.creationTabs!!.contains(tab.tab)
                }
                // Both values come from params, which the outer check has proved non-null.
                uiState.videoControlsState.setInitialVideoPosition(params.currentVideoPosition)
                videoUrl = params.videoUrl
            } else {
                throw IllegalStateException("CreationNavParams.experience expected in cache")
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance()
                .recordException(Exception("UnknownErrorDialogBox. CreationViewModel", e))
            showGenericErrorDialogBox()
            e.printStackTrace()
        }
    }

}
