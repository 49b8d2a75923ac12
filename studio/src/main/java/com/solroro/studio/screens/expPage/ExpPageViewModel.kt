/*
 * Drives the experience detail screen by loading one experience and publishing Compose state for
 * the page and for its video preview overlay. Init reads the user status, then loadPage fills
 * uiState and waits for the instructor avatar, and when autoStart is set it starts the experience
 * once loading succeeded. The page and preview UI states call back into the listener overrides,
 * which route to analytics, dialogs, navigation, bookmarks, sharing and the start service. Many
 * handlers read the lateinit experience, so they depend on loadPage having succeeded. Back presses
 * close the image preview, then the video overlay, before popping the screen.
 */
package com.solroro.studio.screens.expPage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.core.net.toUri
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.PreviewDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageModel
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPreview.ExpPreviewUIState
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.CalendarSvc
import com.solroro.studio.services.DeepLinkDataSvc
import com.solroro.studio.services.ExperienceDataSvc
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.RateAppSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.ShareMembershipPopupSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.StartExperienceSvc
import com.solroro.studio.services.TimelapseDialogBoxSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * paramsId is a cache key, and the params are removed from the cache at construction, so a second
 * instance built with the same id gets null params, an empty experience id and the source
 * "undefined".
 */
class ExpPageViewModel(paramsId: ExpPageNavParams.Id):
        BaseViewModel(), ExpPageUIState.Listener, ExpPreviewUIState.Listener
{
    //InjectedPrivateProperties-----------------------
    private val appConfigSvc: AppConfigSvc by inject()

    // Set by the UI; permissionController launches the POST_NOTIFICATIONS request through it on
    // Android 13 and later, and while it is null the request is skipped.
    var permissionLauncher: ManagedActivityResultLauncher<String, @JvmSuppressWildcards Boolean>? = null


    // Properties -------------------------------------
    internal lateinit var experience : ExperienceDomainModel
    // Set true by onBookmarkTap just before handleBookmarkTap is launched; while it is true,
    // further bookmark taps return early.
    internal var bookmarkRequestInProgress = false

    //State variables---------------------------------
    var uiState by mutableStateOf( ExpPageUIState(
        listener = this,
        pastTreshold = appConfigSvc.liveExperiencePastTreshold * 1000
    ) )

    // Holds the preview overlay state; it is replaced through copy so Compose observes each
    // change.
    var expPreviewUiState by mutableStateOf( ExpPreviewUIState(listener = this) )


    // Injected services -----------------------------
    val navigationSvc: NavigationSvc by inject()
    val authenticationSvc: AuthenticationSvc by inject()
    val timelapseDialogBoxSvc: TimelapseDialogBoxSvc by inject()
    internal val experienceDataSvc: ExperienceDataSvc by inject()
    internal val bitmapSvc: BitmapSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val deepLinkDataSvc: DeepLinkDataSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    internal val bookmarksDataSvc : BookmarksDataSvc by inject()
    internal val snackBarSvc : SnackBarSvc by inject()
    private val startExperienceSvc : StartExperienceSvc by inject()
    private val rateAppSvc : RateAppSvc by inject()
    private val hapticSvc: HapticSvc by inject()
    private val calendarSvc: CalendarSvc by inject()
    private val shareMembershipPopupSvc: ShareMembershipPopupSvc by inject()


    //Private fields
    private val params = cacheSvc.removeData( paramsId, ExpPageNavParams::class.java )
    // When params are missing this is an empty id, which loadPage still passes to getExperience.
    internal val expId = ExperienceId(params?.experienceId ?: "")
    private var expAccessLevel : ExperienceDomainModel.AccessLevel? = null

    // Supplied by the UI and used for the rate prompt, calendar events, deep-link intents and
    // orientation changes; onStartExperienceClick forces it with !!, so it must be set before a
    // start.
    var findActivity:(()->ComponentActivity)? = null

    // Used as the source value in the open and start analytics events.
    private val source = params?.source?.name ?: "undefined"
    // Set by loadPage after it logs the open event, so the next onScreenVisible skips a second log
    // and clears the flag; later visibility calls log again.
    private var wasAnalyticsLogged = false
    // Only assigned when the preview type is Video; otherwise onShowPreview opens the overlay with
    // a null URL.
    private var previewVideoUrl : Uri? = null


    // Handed to startExperienceSvc. Below Android 13, notifications need no runtime permission, so
    // it goes straight to the granted path.
    private val permissionController = StartExperienceSvc.PermissionController {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher?.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            onNotificationPermissionGranted()
        }
    }

    // The first lambda raises experienceLoading; the second clears it and, if the preview overlay
    // is open, closes it, which also restores portrait orientation.
    private val startExperienceListener =
        StartExperienceSvc.StartExperienceListener(
            { uiState = uiState.copy(experienceLoading = true) },
            { uiState = uiState.copy(experienceLoading = false)
                if (expPreviewUiState.visible) {
                    closePreviewScreen()
                }
            }
        )

    init {
        // Reported at construction, before any loading starts.
        shareMembershipPopupSvc.experiencePageOpened()

        viewModelScope.launch {
            // The user status is stored before loadPage runs, so the page can use it as soon as
            // the model appears.
            val userStatus = authenticationSvc.getUserStatus()
            uiState = uiState.copy(userStatus = userStatus)
            // showBlackOverlay is raised before loadPage so the UI can reflect the pending auto
            // start while the experience is still loading.
            if (params?.autoStart == true ) {
                uiState = uiState.copy(showBlackOverlay = true)
            }
            loadPage()
            // Auto start runs only if loadPage set experience; when the load failed the start is
            // skipped, but the overlay is still hidden 1000 ms later on the main looper.
            if (params?.autoStart == true ) {
                if (::experience.isInitialized) {
                    onStartExperienceClick()
                }
                Handler(Looper.getMainLooper()).postDelayed( {
                    uiState = uiState.copy(showBlackOverlay = false)
                }, 1000 )
            }
        }
    }



    // Public API -------------------------------------
    fun onScreenVisible() {
        // Until loadPage has set the experience there is no name to log, so visibility before that
        // does nothing.
        if (!::experience.isInitialized) {
            return
        }

        // The rate-app prompt is requested on every visibility call that gets this far.
        findActivity?.invoke()?.apply {
            rateAppSvc.showSystemRateApp(this) {}
        }

        // This visibility call follows the open event that loadPage already logged, so it only
        // consumes the flag.
        if (wasAnalyticsLogged) {
            wasAnalyticsLogged = false
            return
        }

        analyticsSvc.log(
            CPXAnalyticsEvent.screen_exp_page.screen_exp_page_open(expId.rawValue, experience.name, source)
        )
    }


    // Clearing the flag makes the next visibility call log a fresh open event.
    fun onScreenClose() {
        wasAnalyticsLogged = false
    }


    // A null bitmap from the loader does nothing. Otherwise the image is drawn against a white
    // ARGB bitmap of the same size so transparent areas come out white in the JPEG, which has no
    // alpha. The result is saved to the cache as image.jpg, replacing any previous file of that
    // name, and shared.
    fun onSelectedImageShareClick(uri: Uri) {
        bitmapSvc.loadBitmapFromUri(uri.toString(), false) {
            it?.let {
                val backgroundBitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                backgroundBitmap.eraseColor(Color.WHITE)
                val blendedBitmap = bitmapSvc.blendBitmaps(it, backgroundBitmap)
                backgroundBitmap.recycle()

                val savedFile = bitmapSvc.saveBitmap(
                    bitmap = blendedBitmap,
                    filename = "image.jpg",
                    format = Bitmap.CompressFormat.JPEG,
                    fileLocation = BitmapSvc.FileLocation.Cache
                )

                shareIntentSvc.shareFile(savedFile, "image/jpeg")
            }
        }
    }



    // ExpPageUIState.Listener ----------------------------------------
    override fun onBellIconClick() {
        // The dialog offers Close and Add to calendar; only the second button logs analytics and
        // adds the calendar event.
        hapticSvc.vibrate(HapticSvc.Vibration.Short)
        dialogBoxSvc.showRegularDialogBox(
            title = "ExpPageLiveStartDialogBoxTitle".localized(),
            body = "ExpPageLiveStartDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(getLocalized("DialogBoxClose"), DialogBoxButtonColor.Neutral),
                DialogBoxButtonModel(
                    getLocalized("ExpPageLiveStartDialogBoxAddToCalendarButton"),
                    DialogBoxButtonColor.Yellow,
                    {
                        analyticsSvc.log(
                            CPXAnalyticsEvent.screen_exp_page.btn_notify_live_exp(
                                expId.rawValue,
                                experience.name,
                                experience.publishDateUTC
                            )
                        )
                        calendarSvc.addExperienceEvent(findActivity, experience)
                    }
                )
            )
        )

    }

    override fun onGalleryImageTap(imageUri: Uri?) {
        // Taps that yield no image URI are ignored.
        if (imageUri == null) {
            return
        }
        // These fields are set on the current uiState object rather than through copy.
        uiState.selectedArtworkImage = ArtworkImage("", type = ArtworkType.Gallery, artworkUri = imageUri)
        uiState.imagePreviewVisibility = true
    }

    override fun onNotificationPermissionGranted() {
        viewModelScope.launch {
            startExperienceSvc.onNotificationPermissionGranted()
        }
    }

    override fun onNotificationPermissionNotAllowed() {
        viewModelScope.launch {
            startExperienceSvc.onNotificationPermissionNotAllowed()
        }
    }

    // Reads experience, so it must only run after loadPage succeeded; the session id falls back to
    // an empty string when the experience has no sessions.
    override fun onStartExperienceClick() {
        // Fire analytics
        val homeFeedId = localDataSvc.getString(LocalDataKey.CurrentHomeFeedId)
        val sessionId = experience.sessions.firstOrNull()?.id?.rawValue ?: ""
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_exp_page
                .btn_start_exp(expId.rawValue, sessionId, experience.name, source, homeFeedId)
        )

        // A live experience is blocked once too long has passed since publishing. For example,
        // with a threshold of 600 s and publishing 15 minutes ago, 900000 ms > 600000 ms shows the
        // dialog. A publish time in the future gives a negative duration and passes.
        if (experience.isLive) {
            val timeSincePublish = Duration.between(experience.zonedPublishDate, ZonedDateTime.now())
            if (timeSincePublish.toMillis() > appConfigSvc.liveExperiencePastTreshold * 1000) {
                dialogBoxSvc.showRegularDialogBox(
                    "ExpPageLiveStartedDialogBoxTitle".localized(),
                    "ExpPageLiveStartedDialogBoxDescription".localized(),
                    listOf(DialogBoxButtonModel.GotIt)
                )
                return
            }
        }

        shareMembershipPopupSvc.experienceStarted = true
        // When starting from the open preview, the video is paused, and its current position
        // becomes the start position below; otherwise the start position is 0.
        if (expPreviewUiState.visible) {
            expPreviewUiState.videoControlsState.onPause()
        }
        viewModelScope.launch {
            val videoStartPosition = if (expPreviewUiState.visible) {
                expPreviewUiState.videoControlsState.currentVideoPosition
            } else {
                0L
            }
            // The listener toggles experienceLoading around the start, and the controller handles
            // the notification permission step.
            startExperienceSvc.startExperience(
                findActivity!!,
                permissionController,
                startExperienceListener,
                experience,
                videoStartPosition,
                params?.eventId
            )
        }
    }


    // Opens the tools dialog with the recommended list (true) and the alternative list (false);
    // its action opens the store URL, read from config before the dialog is shown, in the in-app
    // WebView.
    override fun onShowToolsList() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_exp_page.btn_exp_tools(experience.id.rawValue))

        val onlineStoreUrl = appConfigSvc.onlineStoreUrl
        dialogBoxSvc.showToolsDialogBox(
            recommended = experience.getToolsList(true),
            alternative = experience.getToolsList(false)
        ) {
            navigationSvc.navigate(ScreenRoute.WebView.createDestination(onlineStoreUrl))
        }
    }


    // Opens the overlay with the URL captured by loadPage; onVideoLoaded later hides the spinner
    // and starts playback.
    override fun onShowPreview() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_exp_page
                .btn_preview_exp(expId.rawValue, experience.name)
        )
        expPreviewUiState = expPreviewUiState.copy(
            videoUrl = previewVideoUrl,
            visible = true
        )
    }

    override fun onShowSpaceList() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_exp_page.btn_exp_spaces(experience.id.rawValue))
        // spaceId may be null when the experience has no space; the host value tells the space
        // screen it was opened from this page.
        val spaceNavParams = SpaceNavParams(
            spaceId = experience.spaceId?.rawValue,
            expId = experience.id.rawValue,
            spacePostAccessLevel = experience.spacePostAccessLevel,
            host = SpaceScreenHost.ExpPage
        )
        navigationSvc.navigate(ScreenRoute.SpaceScreen, spaceNavParams)
    }


    override fun onShare() {
        try {
            // Runs on the IO dispatcher because the deep-link lookup may hit the network; the
            // loading flag stays raised while it waits.
            viewModelScope.launch(Dispatchers.IO) {
                uiState = uiState.copy(experienceLoading = true)

                // If the page model has not loaded yet the coroutine returns here with
                // experienceLoading still true.
                val uiStateModel = uiState.expModel ?: return@launch
                val expName = uiStateModel.name

                // Get hosted link or default link
                val link: Uri? = deepLinkDataSvc.getExperienceDeepLink(experience.id.rawValue)
                // When no hosted link is returned, a fixed default link is shared instead, and the
                // analytics event records that case through link==null.
                val shareLink = link ?: "https://paintapp.example".toUri()

                analyticsSvc.log(CPXAnalyticsEvent.screen_exp_page.btn_share_experience(expId.rawValue, link==null))
                uiState = uiState.copy(experienceLoading = false)
                // The text is the localized title filled with the experience name and instructor,
                // a blank line, then the link.
                shareIntentSvc.shareText(
                    "${"ExpPageShareDialogTitle".localized(expName, experience.instructorName)}\n\n${shareLink}"
                )
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // Back closes layers innermost first: the image preview, then the video overlay, and only then
    // pops the screen.
    override fun onBackPress() {
        if (uiState.imagePreviewVisibility) {
            uiState.imagePreviewVisibility = false
            return
        }

        if (expPreviewUiState.visible) {
            closePreviewScreen()
            return
        }
        navigationSvc.pop()
    }

    override fun onInstructorAvatarClick() {
        // Opens the experience feed filtered to this instructor, titled with the instructor name.
        navigationSvc.navigate(
            ScreenRoute.ExpFeed,
            ExpFeedNavParams(
                requestType = ExpFeedRequestType.Instructor,
                false,
                feedTitle = experience.instructorName,
                instructorId = experience.instructorId.rawValue
            )
        )
    }

    override fun onUrlClick(url: Uri) {
        // App-link URLs are sent as an ACTION_VIEW intent through the activity so the system
        // routes them; all others open in the in-app WebView.
        if (url.toString().contains("paintapp.example/applink", ignoreCase = true)) {
            val intent = Intent(Intent.ACTION_VIEW, url)
            findActivity?.invoke()?.startActivity(intent)
        }
        else {
            navigationSvc.navigate(ScreenRoute.WebView.createDestination( url ))
        }
    }


    override fun onBookmarkTap() {
        // Guests get a login prompt instead of a request; taps before the page model exists, or
        // while a request is running, are dropped.
        if (!authenticationSvc.isUserLoggedIn()) {
            dialogBoxSvc.showUnAuthenticatedBookmarkDialogBox()
            return
        }
        val expModel = uiState.expModel ?: return

        if (bookmarkRequestInProgress) {
            return
        }
        bookmarkRequestInProgress = true

        viewModelScope.launch {
            handleBookmarkTap(expModel)
        }
    }


    //ExpPreviewUIState.Listener----------------------------------------
    override fun onVideoLoaded(size: Size, videoDuration: Long) {
        // Hides the spinner, passes the video size and duration to the video states, then starts
        // playback automatically.
        expPreviewUiState = expPreviewUiState.copy(showLoading = false)
        expPreviewUiState.videoState.videoLoaded(size)
        expPreviewUiState.videoControlsState.videoLoaded(videoDuration)

        expPreviewUiState.videoControlsState.onPlay()

        // Landscape videos switch the activity to landscape; closePreviewScreen switches it back
        // to portrait.
        if (expPreviewUiState.videoState.isVideoLandscape) {
            findActivity?.invoke()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }


    // PRIVATE METHODS -------------------------------------------------
    private fun closePreviewScreen() {
        // Orientation is forced to portrait whether or not the preview had switched to landscape.
        expPreviewUiState = expPreviewUiState.copy(visible = false)
        findActivity?.invoke()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }



    private suspend fun loadPage() {
        try {
            // Test flag only: the extra delays make the appearance animations visible.
            if (Globals.testExpPageAppearanceAnimations) {
                delay(1000)
            }

            // Any exception here leaves experience uninitialized and jumps to the catch, which is
            // why callers check isInitialized.
            experience = experienceDataSvc.getExperience(expId)

            // Set before logging so the first onScreenVisible does not log the same open event
            // again.
            wasAnalyticsLogged = true
            analyticsSvc.log(
                CPXAnalyticsEvent.screen_exp_page.screen_exp_page_open(expId.rawValue, experience.name, source)
            )

            val expPageModel = ExpPageModel(experience)

            expAccessLevel = experience.accessLevel

            if (experience.preview.type == PreviewDomainModel.PreviewType.Video) {
                previewVideoUrl = experience.preview.url
            }

            // The page shows as soon as the model exists; avatar-dependent content waits for
            // asyncContentReadyToDisplay.
            uiState = uiState.copy( expModel = expPageModel, experienceLoading = false)


            // coroutineScope suspends until the avatar load finishes, so the ready flag is only
            // set after the avatar is available.
            coroutineScope {
                val instructorAvatarDeferred = async { loadInstructorAvatarDrawable(this@ExpPageViewModel, expPageModel) }
                instructorAvatarDeferred.await()
                if (Globals.testExpPageAppearanceAnimations) {
                    delay(1000)
                }

                uiState = uiState.copy(asyncContentReadyToDisplay = true)
            }
        }
        catch (e:Exception) {
            // Every failure, including a failed fetch, is wrapped with a fixed message for
            // Crashlytics and then shown as the generic error dialog.
            FirebaseCrashlytics.getInstance().recordException( Exception("UnknownErrorDialogBox. ExpPageViewmodel", e) )
            showGenericErrorDialogBox()
            e.printStackTrace()
        }
    }
}
