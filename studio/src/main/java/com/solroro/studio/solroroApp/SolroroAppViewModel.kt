/*
 * Drives app startup and the app-wide UI state. On creation it loads the remote config,
 * initializes the API client, checks whether this build is still supported and then runs
 * AppLaunchCheck. completeAppStartup later gates on that version status, routes to home or intro,
 * and then to the first pending deep-link or notification target found in public fields, which
 * must be set before it runs. The splash stays visible until two flags are both true: one set when
 * the splash animation ends and one set when initServices finishes. Dialog, popup, snackbar and
 * bottom-bar state are re-exposed from injected services, and navigation transitions are resolved
 * from the navigation service's current transition.
 */
package com.solroro.studio.solroroApp

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.models.domain.SpaceAuthorDomainModel
import com.solroro.studio.models.domain.VersionStatus
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.Id
import com.solroro.studio.models.server.VersionServerModel
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.screens.expToolsLarge.models.ToolsLargeNavParams
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.Cacheable
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.EventsSvc
import com.solroro.studio.services.ExperimentsSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.NotificationsSvc
import com.solroro.studio.services.PictureInPictureSvc
import com.solroro.studio.services.PopupSvc
import com.solroro.studio.services.ShareMembershipPopupSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.enterTransition
import com.solroro.studio.utils.compose.exitTransition
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Scoped like any AndroidViewModel, so it outlives configuration changes. Services come from Koin
 * through lazy inject delegates, so each is resolved on first access rather than at construction.
 */
class SolroroAppViewModel(private val app: Application) : AndroidViewModel(app), KoinComponent {

    /**
     * Stays null until initNavigationService stores the Compose-side scope here.
     */
    private var uiCoroutineScope: CoroutineScope? = null

    internal val analyticsSvc: AnalyticsSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    internal val localDataSvc: LocalDataSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val timelapseSvc: TimelapseSvc by inject()
    private val apiSvc: APISvc by inject()
    private val eventsSvc: EventsSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val notificationsSvc: NotificationsSvc by inject()
    private val experimentsSvc: ExperimentsSvc by inject()
    private val bookmarksDataSvc: BookmarksDataSvc by inject()
    private val popupSvc: PopupSvc by inject()
    internal val shareMembershipPopupSvc: ShareMembershipPopupSvc by inject()
    val pictureInPictureSvc : PictureInPictureSvc by inject()

    /**
     * Null until checkVersionExpired returns, and also null when that check fails.
     * completeAppStartup treats null like any other non-OK status and offers a retry.
     */
    private var versionStatus : VersionStatus? = null
    /**
     * Pending navigation targets. completeAppStartup checks them in a fixed order (experience,
     * feed, space, comments, featured spaces, shared image), and only the first one set navigates.
     * They are not cleared after use.
     */
    var experienceIdToNavigate : ExperienceId? = null
    var expFeedIdToNavigate : ExpFeedId? = null
    var spaceFeedNavParams : SpaceNavParams? = null
    var spaceCommentsScreenNavParams: SpaceCommentsScreenNavParams? = null
    /**
     * Chooses between the replies screen (true) and the comments screen (false) when
     * spaceCommentsScreenNavParams is set.
     */
    var isSpaceCommentReply = false
    /**
     * Only changes the source passed to the experience page: DeepLink when true, PushNotification
     * otherwise.
     */
    var navigateUsingDeepLink = false
    var openFeaturedSpacesScreen = false
    /**
     * Goes into the home screen params and, when set, also opens the MyStudio tab with this URI.
     */
    var sharedImageUri : Uri? = null

    /**
     * Activity supplier. Every use goes through a null-safe call, so orientation changes and
     * opening the store do nothing while it is unset.
     */
    var getActivity : (() -> ComponentActivity)? = null

    private var splashAnimationEnded by mutableStateOf(false)
    private var servicesInitialized by mutableStateOf(false)
    /**
     * True while either flag is false. For example, if the animation has ended but services are
     * still initializing, the splash stays.
     */
    var showSplashScreen = derivedStateOf {
        !splashAnimationEnded || !servicesInitialized
    }
    /**
     * Readers recompose only when the service's value changes.
     */
    val showBottomBar = derivedStateOf {
        bottomBarSvc.showBottomBar.value
    }
    val dialogBoxState = dialogBoxSvc.uiState
    val popupState = popupSvc.uiState
    val snackBarState = snackBarSvc.uiState
    var showLoading = mutableStateOf(false)
    /**
     * Records whether this class raised the foldable dialog, so folding back only hides a dialog
     * it showed itself.
     */
    var showFoldedDialogBox = mutableStateOf(false)

    /**
     * The route is a fixed value, so the when checks are constant; change it to pick the screen
     * dev mode opens. Each branch builds the arguments its route type needs.
     */
    @Suppress("KotlinConstantConditions")
    private fun navigateToDevModeInitialRoute() {
        val feedId = ExpFeedId("628bb7f15621f9c02ed67651")
        val experienceId = ExperienceId("628d2073cfe442623f144742")
        val route: ScreenRoute = ScreenRoute.SubscribeThanksWithGift
        when (route) {
            is ScreenRoute.CatFeed -> { }

            is ScreenRoute.ExpPreview -> {
                navigationSvc.navigate(route, experienceId)
            }

            is ScreenRoute.ExpTools -> {
                navigationSvc.navigate(route)
            }

            is ScreenRoute.ExpToolsLarge -> {
                navigationSvc.navigate(route, ToolsLargeNavParams(0))
            }

            is ScreenRoute.Menu -> {
                navigationSvc.replace(route.createDestination(MenuID.Main))
            }

            is ScreenRoute.WebView -> {
                val uri = Uri.parse("#")
                navigationSvc.navigate(route.createDestination(uri))
            }

            is ScreenRoute.Login -> {
                navigationSvc.replace(route.createDestination(null))
            }

            is ScreenRoute.NoArgumentsRoute -> {
                navigationSvc.navigate(route.createDestination())
            }

            else -> { }
        }
    }

    /**
     * Order matters. The API client is initialized only after the config loads, the version check
     * uses that client, and AppLaunchCheck runs last with the status already stored. If the config
     * fails to load, none of this runs until a retry succeeds.
     */
    init {
        loadAppConfig {
            viewModelScope.launch {
                apiSvc.init()
                versionStatus = checkVersionExpired()
                AppLaunchCheck(this@SolroroAppViewModel)()
            }
        }
    }

    fun onFoldFeatureChange(isUnFolded: Boolean) {
        // A screen that explicitly asked for landscape keeps it; fold changes are ignored while
        // that request is active.
        if (getActivity?.invoke()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            return
        Log.v("orientation_test","onFoldFeatureChange: isUnFolded:$isUnFolded")
        // Unfolded: rotation is allowed and a dialog with no buttons that cannot be dismissed is
        // shown. Folded: portrait is locked again, and the dialog is hidden only if this class
        // showed it.
        if (isUnFolded) {
            getActivity?.invoke()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            showFoldedDialogBox.value = true
            dialogBoxSvc.showRegularDialogBox(
                title = "DialogBoxGenericErrorTitle".localized(),
                body = "FoldableDeviceAlertDescription".localized(),
                buttons = emptyList(),
                blockCancelAction = true,
            )
        } else {
            getActivity?.invoke()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (showFoldedDialogBox.value) {
                showFoldedDialogBox.value = false
                dialogBoxSvc.forceHideDialogBox()
            }
        }
    }

    fun onPictureInPictureModeChanged(enabled : Boolean) {
        pictureInPictureSvc.setPictureInPictureModeEnabled(enabled)
    }

    fun shouldShowPictureInPictureMode() : Boolean {
        return pictureInPictureSvc.shouldShowPIPMode
    }

    fun onActivityCreate() {
        // The token arrives asynchronously in this listener. On failure it only logs. On success
        // the token is reported before topic subscriptions start.
        Firebase.messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FirebaseMessaging", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            Log.v("FirebaseMessaging", "new token: $token")
            notificationsSvc.onFCMTokenChange(token!!)
            notificationsSvc.subscribeToTopicsOnStart()
        })

    }

    /**
     * The loading flag is raised first because the splash may still stay up until services finish
     * initializing.
     */
    fun splashAnimationEnded() {
        showLoading.value = true
        splashAnimationEnded = true
    }

    /**
     * Acts as a version gate. Expired shows a blocking update dialog whose single button opens the
     * store. Any other non-OK status, including null from a failed check, shows a retry that
     * rechecks and calls this again with the default loadHomePage of true.
     */
    fun completeAppStartup(loadHomePage: Boolean = true) {
        if (versionStatus == VersionStatus.Expired) {
            dialogBoxSvc.showRegularDialogBox(
                title = "AppUpdateDialogTitle".localized(),
                body = "AppUpdateDialogDesc".localized(),
                buttons = listOf(
                    DialogBoxButtonModel(
                        "AppUpdateDialogPositiveAction".localized,
                        DialogBoxButtonColor.Positive,
                        ::openGooglePlay
                    ),
                ),
                blockCancelAction = true,
            )
            return
        } else if (versionStatus != VersionStatus.OK) {
            dialogBoxSvc.showRetryableError {
                viewModelScope.launch {
                    versionStatus = checkVersionExpired()
                    completeAppStartup()
                }
            }
            return
        }

        // The stored flag is JSON text. "true" leads to HomeScreen; "false", an empty value or
        // unparsable text gives false or null and leads to Intro.
        if (loadHomePage) {
            // Check whether the subscribe screen was already shown
            val subscribeScreenShowed = localDataSvc.getString(LocalDataKey.SubscribeScreenShowed)
            val isFirstTime = if (subscribeScreenShowed != "") {
                try { Json.decodeFromString<Boolean?>(subscribeScreenShowed) } catch (e : Exception) { e.printStackTrace(); null }
            } else null

            if (isFirstTime == true) {
                // Replace, not navigate, so the splash-era destination is not left on the back
                // stack to return to.
                navigationSvc.replace(ScreenRoute.HomeScreen, HomeScreenNavParams(sharedImageUri), NavigationTransition.Fade)
            } else {
                navigationSvc.replace(ScreenRoute.Intro.createDestination(), NavigationTransition.Fade)
            }
        }

        // Copying each property into a local val lets Kotlin smart-cast it, because the mutable
        // properties could change between the check and the use.
        val exId = experienceIdToNavigate
        if(exId != null) {
            openExpPage(exId)
            return
        }
        val feedId = expFeedIdToNavigate
        if (feedId != null) {
            openExperienceFeed(feedId)
            return
        }
        val spaceFeedParams = spaceFeedNavParams
        if (spaceFeedParams != null) {
            navigationSvc.navigate(ScreenRoute.SpaceScreen, spaceFeedParams)
            return
        }
        val spaceCommentsScreenNavParams = spaceCommentsScreenNavParams
        if(spaceCommentsScreenNavParams != null) {
            if (isSpaceCommentReply) {
                navigationSvc.navigate(ScreenRoute.SpaceRepliesScreen, spaceCommentsScreenNavParams)
            } else {
                navigationSvc.navigate(ScreenRoute.SpaceCommentsScreen, spaceCommentsScreenNavParams)
            }
            return
        }
        // Returning here means a shared image is ignored when the featured spaces flag is also
        // set.
        if(openFeaturedSpacesScreen) {
            bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Spaces)
            return
        }
        if (sharedImageUri != null) {
            bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.MyStudio, dataUri = sharedImageUri)
            return
        }

        // Forced Navigation in the case of "DevMode"
        if (Globals.devMode) navigateToDevModeInitialRoute()
    }

    private fun openExpPage(experienceId: ExperienceId) {
        // Only the raw id string is passed; the source is derived from navigateUsingDeepLink.
        val params = ExpPageNavParams(experienceId.rawValue, source = if (navigateUsingDeepLink) ExpPageSource.DeepLink else ExpPageSource.PushNotification)
        navigationSvc.navigate(ScreenRoute.ExpPage, params)
    }

    private fun openExperienceFeed(expFeedId: ExpFeedId) {
        // Requests the feed by id; expFeedId's raw string carries the value.
        val params = ExpFeedNavParams(ExpFeedRequestType.Id, expFeedId = expFeedId.rawValue)
        navigationSvc.navigate(ScreenRoute.ExpFeed, params)
    }

    /**
     * On failure the retry button hides the dialog and, after 1000 ms on the main thread, calls
     * this again with the same callback. This repeats until load succeeds, so the callback runs at
     * most once per successful load.
     */
    private fun loadAppConfig(successCallback: () -> Unit) {
        viewModelScope.launch {
            if (appConfigSvc.load()) {
                successCallback()
            } else {
                dialogBoxSvc.showRetryableError {
                    dialogBoxSvc.forceHideDialogBox()
                    // Retry after a short delay
                    Handler(Looper.getMainLooper()).postDelayed(
                        { loadAppConfig(successCallback) },
                        1000
                    )
                }
            }
        }
    }

    /**
     * coroutineScope waits for both async blocks, which run concurrently while the calls inside
     * each block run in order. If any init throws, the other block is cancelled, the exception
     * propagates and servicesInitialized stays false, so the splash remains.
     */
    internal suspend fun initServices() = coroutineScope {
        // Cached space authors are dropped before the services start.
        cacheSvc.removeKey(SpaceAuthorDomainModel::class.java)
        awaitAll(
            async {
                authenticationSvc.init()
                experimentsSvc.init()
            },
            async {
                timelapseSvc.init()
                eventsSvc.init()
                shareMembershipPopupSvc.init()
            },
        )

        servicesInitialized = true
    }

    private suspend fun checkVersionExpired() : VersionStatus? {
        // Every path produces a response: a thrown error gives code 0, and a non-success reply
        // tries to parse the error body and falls back to an empty error. Only a successful body
        // yields a status, so every failure returns null.
        val response: APIResponse<VersionServerModel> = try {
            // Sends the device SDK level and the app version string shown here.
            val result = apiSvc.api.checkVersion(osVer = Build.VERSION.SDK_INT, appVer = "10.14.5")
            val code = result.code()
            if (result.isSuccessful) {
                APIResponse(result.body(), null, code)
            } else {
                try {
                    val error = Json.decodeFromString<ResponseError>(result.errorBody()!!.string())
                    APIResponse(null, error, code)
                } catch (e: Exception) {
                    APIResponse(null, null, code)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            APIResponse(null, null, 0)
        }
        // A missing body or a body whose mapped model has no status also gives null.
        return response.result?.toModel()?.status
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, it opens the store's
     * web page instead.
     */
    private fun openGooglePlay() {
        getActivity?.invoke()?.run {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${app.packageName}")
                    )
                )
            } catch (ignored: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}")
                    )
                )
            }
        }
    }

    /**
     * Fetches params through cacheSvc.removeData for the given id and expected class; a null
     * result is passed straight to the caller.
     */
    fun <T: Cacheable<*>> getParamsFromId(
        paramsId: Id,
        type: Class<T>
    ): T? = cacheSvc.removeData(paramsId, type)

    /**
     * The scope is only stored here; the controller is handed to navigationSvc, which every
     * navigation call in this class goes through.
     */
    fun initNavigationService(navController: NavHostController, coroutineScope: CoroutineScope) {
        uiCoroutineScope = coroutineScope
        navigationSvc.init(navController)
    }

    fun onOpenFromNotification(channelId: String) {
        analyticsSvc.log(CPXAnalyticsEvent.app_global.push_notification_tap(channelId))
    }

    /**
     * Enter and exit use the target entry; the pop variants below use the initial entry with pop
     * set. Each passes None as the default lambda.
     */
    fun enterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
        return scope.targetState.enterTransition(navigationSvc.currentTransition) { EnterTransition.None };
    }

    fun exitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
        return scope.targetState.exitTransition(navigationSvc.currentTransition) { ExitTransition.None };
    }

    fun popEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
        return scope.initialState.enterTransition(navigationSvc.currentTransition, pop = true) { EnterTransition.None };
    }

    fun popExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
        return scope.initialState.exitTransition(navigationSvc.currentTransition, pop = true) { ExitTransition.None };
    }
}
