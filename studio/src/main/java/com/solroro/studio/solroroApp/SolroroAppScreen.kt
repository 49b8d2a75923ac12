/*
 * Runs the whole app in one Compose activity. onCreate gives the view model a way to reach this
 * activity and copies the launch intent's extras into it, and only then calls onActivityCreate, so
 * those values are already set when the view model starts up. The Compose tree first gives the
 * navigation service its controller, then watches the splash flag: when the flag turns false, the
 * spinner is hidden and completeAppStartup runs, at most once per activity. Each NavHost route is
 * drawn by its own wrapper object, and the transitions come from the view model through the Ref
 * objects. Picture-in-picture is entered on leaving when the view model asks for it, and mode
 * changes are reported back to it.
 */
package com.solroro.studio.solroroApp

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.solroro.studio.components.DialogBoxView
import com.solroro.studio.components.PopupView
import com.solroro.studio.components.SnackBarView
import com.solroro.studio.components.bottomBar.BottomBarView
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.spaceComments.model.SpaceCommentsScreenNavParams
import com.solroro.studio.solroroApp.components.SpinnerView
import com.solroro.studio.solroroApp.components.SplashView
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import kotlinx.coroutines.launch

/**
 * The app's only screen host: the navigation graph of every ScreenRoute, the bottom bar and the
 * overlays (splash, spinner, dialog box, popup, snack bar), all driven by SolroroAppViewModel.
 * Intents from notifications, shares and links set the view model's pending target before startup
 * completes.
 */
class SolroroAppScreen : ComponentActivity() {

    /**
     * viewModels() scopes the view model to this activity, so it outlives configuration changes
     * while the activity instance is replaced.
     */
    val viewModel: SolroroAppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting off, content is laid out behind the system bars, so the composables
        // must apply insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // This is reassigned on every onCreate, so after a recreation the lambda returns the new
        // activity, not the destroyed one.
        viewModel.getActivity = { this }
        // readIntent must come before onActivityCreate so that any notification, share or link
        // target is already on the view model when its start-up begins.
        readIntent(intent)
        viewModel.onActivityCreate()
        // Runs in lifecycleScope, which is cancelled when the activity is destroyed.
        lifecycleScope.launch { observeFoldableState() }

        setContent {
            AppTheme {
                val navController = rememberNavController()
                val coroutineScope = rememberCoroutineScope()
                // Navigation goes through the service, so it gets the controller before anything
                // navigates.
                remember(navController) { viewModel.initNavigationService(navController, coroutineScope) }

                // Reading .value during composition subscribes to the flag, so a change recomposes
                // here and restarts the LaunchedEffect keyed on it.
                val showSplashScreen = viewModel.showSplashScreen.value
                // Startup completes (first screen, pending target) once the splash has gone, once
                // per activity: a recreated activity keeps the screens it had.
                var startupCompleted by rememberSaveable { mutableStateOf(false) }
                // Traced: the splash starts as true and nothing happens. When it turns false, the
                // spinner is hidden, startupCompleted becomes true and completeAppStartup runs.
                // After a rotation the saved flag comes back as true, so only the spinner is
                // hidden.
                LaunchedEffect(showSplashScreen) {
                    // The spinner is hidden whenever the splash is gone, whether or not startup
                    // has already completed.
                    if (!showSplashScreen) viewModel.showLoading.value = false
                    if (!showSplashScreen && !startupCompleted) {
                        startupCompleted = true
                        viewModel.completeAppStartup()
                    }
                }

                Box(modifier = Modifier.fillMaxSize().background(AppColor.backgroundMain)) {
                    // The start destination is the Splash route, an empty box. SplashView covers
                    // it while showSplashScreen is true, and completeAppStartup then moves on from
                    // it.
                    NavHost(
                        navController = navController,
                        startDestination = ScreenRoute.Splash.route,
                        enterTransition = EnterTransitionRef(viewModel),
                        exitTransition = ExitTransitionRef(viewModel),
                        popEnterTransition = PopEnterTransitionRef(viewModel),
                        popExitTransition = PopExitTransitionRef(viewModel),
                    ) {
                        // Two call forms appear below. X()(this, it) calls an invoke that takes
                        // the scope and the entry as arguments. with(X(route)) { invoke(it) }
                        // brings the wrapper into scope so its AnimatedContentScope extension
                        // invoke runs with this scope as receiver. Both hand over the same scope
                        // and back-stack entry.
                        composable(ScreenRoute.Splash.route) { EmptyBoxScreen()(this, it) }
                        composable(ScreenRoute.Intro.route) { IntroComposable()(this, it) }
                        composable(ScreenRoute.Login.route) { with(SignInContainerComposable(ScreenRoute.Login)) { invoke(it) } }
                        composable(ScreenRoute.Menu.route) { with(MenuComposable(ScreenRoute.Menu)) { invoke(it) } }
                        // A wrapper built from a route uses that route's idConstructor to turn the
                        // "id" argument into its screen's typed id. The wrapper is constructed
                        // anew each time this lambda runs.
                        composable(ScreenRoute.HomeScreen.route) { with(HomeScreenComposable(ScreenRoute.HomeScreen)) { invoke(it) } }
                        composable(ScreenRoute.Browse.route) { BrowseRoute()(this, it) }
                        composable(ScreenRoute.ExpPage.route) { with(ExpPageComposable(ScreenRoute.ExpPage)) { invoke(it) } }
                        composable(ScreenRoute.Creation.route) { with(CreationComposable(ScreenRoute.Creation)) { invoke(it) } }
                        composable(ScreenRoute.CatFeed.route) { CatFeedComposable(ScreenRoute.CatFeed)(this, it) }
                        composable(ScreenRoute.ExpFeed.route) { with(ExpFeedComposable(ScreenRoute.ExpFeed)) { invoke(it) } }
                        // Unlike the other wrappers, SpaceScreenComposable is also given the
                        // activity itself.
                        composable(ScreenRoute.SpaceScreen.route) { with(SpaceScreenComposable(ScreenRoute.SpaceScreen, this@SolroroAppScreen)) { invoke(it) } }
                        composable(ScreenRoute.ShareMembership.route) { with(ShareMembershipComposable(ScreenRoute.ShareMembership)) { invoke(it) } }
                        composable(ScreenRoute.AddSpacePostScreen.route) { with(AddSpacePostComposable(ScreenRoute.AddSpacePostScreen)) { invoke(it) } }
                        composable(ScreenRoute.SpaceCommentsScreen.route) { with(SpaceCommentsComposable(ScreenRoute.SpaceCommentsScreen)) { invoke(it) } }
                        composable(ScreenRoute.SpaceRepliesScreen.route) { with(SpaceRepliesComposable(ScreenRoute.SpaceRepliesScreen)) { invoke(it) } }
                        composable(ScreenRoute.ExpTools.route) { ToolsRoute()(this, it) }
                        composable(ScreenRoute.ExpToolsLarge.route) { with(ToolsLargeComposable(ScreenRoute.ExpToolsLarge)) { invoke(it) } }
                        composable(ScreenRoute.FreeStandAddress.route) { FreeStandAddressComposable()(this, it) }
                        composable(ScreenRoute.WebView.route) { WebViewRoute(ScreenRoute.WebView)(this, it) }
                        composable(ScreenRoute.PreCreationPopup.route) { with(PreCreationPopupComposable(ScreenRoute.PreCreationPopup)) { invoke(it) } }
                        composable(ScreenRoute.SmartTraceOnPopup.route) { with(SmartTraceOnPopupComposable(ScreenRoute.SmartTraceOnPopup)) { invoke(it) } }
                        composable(ScreenRoute.PersonalizationChooseAvatar.route) { ChooseAvatarRoute()(this, it) }
                        composable(ScreenRoute.PersonalizationCropAvatar.route) { CropAvatarRoute(ScreenRoute.PersonalizationCropAvatar)(this, it) }
                        composable(ScreenRoute.RedeemPromoWhereToFind.route) { RedeemPromoWhereToFindComposable()(this, it) }
                        composable(ScreenRoute.RedeemPromoTypeIn.route) { RedeemPromoTypeInComposable()(this, it) }
                        composable(ScreenRoute.RedeemPromoScan.route) { RedeemPromoScanComposable()(this, it) }
                        composable(ScreenRoute.ArtToolsDiscounts.route) { ArtToolsDiscountsRoute()(this, it) }
                        composable(ScreenRoute.Subscribe.route) { SubscribeComposable()(this, it) }
                        composable(ScreenRoute.SubscribeThanks.route) { SubscribeThanksComposable()(this, it) }
                        composable(ScreenRoute.SubscribeThanksWithGift.route) { SubscribeThanksWithGiftComposable()(this, it) }
                        composable(ScreenRoute.Personalization.route) { PersonalizationRoute()(this, it) }
                        composable(ScreenRoute.TimelapsePreviewScreen.route) { with(TimelapsePreviewComposable(ScreenRoute.TimelapsePreviewScreen)) { invoke(it) } }
                        composable(ScreenRoute.Bookmarks.route) { BookmarksComposable()(this, it) }
                        composable(ScreenRoute.History.route) { HistoryComposable()(this, it) }
                        composable(ScreenRoute.Timelapses.route) { TimelapsesComposable()(this, it) }
                        composable(ScreenRoute.JoinEvent.route) { JoinEventRoute()(this, it) }
                        composable(ScreenRoute.VideoScreen.route) { with(VideoScreenComposable(ScreenRoute.VideoScreen)) { invoke(it) } }
                    }

                    // Children of the Box are drawn in order, so everything after the NavHost sits
                    // above the screens. The snack bar, drawn after the bottom bar at the same
                    // alignment, appears over it when both show.
                    AnimatedVisibility(
                        visible = viewModel.showBottomBar.value,
                        modifier = Modifier.align(Alignment.BottomCenter)
                    ) {
                        BottomBarView()
                    }
                    SnackBarView(Modifier.align(Alignment.BottomCenter), viewModel.snackBarState)
                    PopupView(viewModel.popupState)
                    // SplashView reports its animation's end to the view model through
                    // SplashAnimationEndedRef. The flag turning false is what removes it here and
                    // triggers the LaunchedEffect above.
                    if (showSplashScreen) {
                        SplashView(onAnimationEnd = SplashAnimationEndedRef(viewModel))
                    }
                    // Drawn over the splash, where it shows while services finish starting, and
                    // the dialog box above all, as the start's retry and update dialogs come up
                    // while the splash is still shown.
                    SpinnerView(visible = viewModel.showLoading.value)
                    DialogBoxView(viewModel.dialogBoxState)
                }
            }
        }
    }

    /**
     * Hands the view model what the starting intent carries: a shared image, the notification
     * channel and the screen a notification opens, or an experience link.
     */
    private fun readIntent(intent: Intent?) {
        // With a null intent, every pending target keeps its current value.
        intent ?: return
        // IntentCompat reads the typed extra on every API level, returning null when it is absent
        // or not a Uri.
        val sharedImage = IntentCompat.getParcelableExtra(intent, "shared_image", Uri::class.java)
        sharedImage?.let { viewModel.sharedImageUri = it }
        // Each of these extras changes view-model state only when it is present.
        intent.getStringExtra("notification_channel")?.let { viewModel.onOpenFromNotification(it) }
        intent.getStringExtra("expIdToNavigate")?.let { viewModel.experienceIdToNavigate = ExperienceId(it) }
        intent.getStringExtra("expFeedIdToNavigate")?.let { viewModel.expFeedIdToNavigate = ExpFeedId(it) }
        // Unlike the other extras, this one is always assigned: an intent without it resets the
        // flag to false.
        viewModel.openFeaturedSpacesScreen = intent.getBooleanExtra("Screen_featuredSpaces", false)
        // The reply flag is read only together with comment params. Without them,
        // isSpaceCommentReply keeps its previous value.
        IntentCompat.getSerializableExtra(intent, "spaceCommentsNavParams", SpaceCommentsScreenNavParams::class.java)?.let {
            viewModel.spaceCommentsScreenNavParams = it
            viewModel.isSpaceCommentReply = intent.getBooleanExtra("spaceCommentsIsReply", false)
        }
        IntentCompat.getSerializableExtra(intent, "spaceNavParams", SpaceNavParams::class.java)?.let {
            viewModel.spaceFeedNavParams = it
        }
        // A link to an experience ends with its id; the data of a shared image is that image.
        val link = intent.data
        // The link is used only when there is no shared image and no explicit expIdToNavigate. For
        // a path ending in /exp/abc123, lastPathSegment is "abc123", which gives
        // ExperienceId("abc123") with navigateUsingDeepLink set to true. A link with no path
        // segments sets nothing.
        if (sharedImage == null && link != null && viewModel.experienceIdToNavigate == null) {
            link.lastPathSegment?.let {
                viewModel.navigateUsingDeepLink = true
                viewModel.experienceIdToNavigate = ExperienceId(it)
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The view model is told only after the framework has handled the change in super.
        viewModel.onPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // onUserLeaveHint runs when the user leaves by choice, such as pressing Home.
        // Picture-in-picture starts only if the view model allows it, using the aspect ratio held
        // by pictureInPictureSvc.
        if (viewModel.shouldShowPictureInPictureMode()) {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(viewModel.pictureInPictureSvc.aspectRatio)
                    .build()
            )
        }
    }
}
