/*
 * Supplies the intro screen's UI state from a view model that logs open and close analytics and,
 * when the user taps to proceed, starts the subscribe flow with the onboarding referrer. When that
 * flow ends, the user goes either straight to the home feed or first to the configured onboarding
 * video. The video's close action logs the watched flag and then opens the home feed, so both
 * routes end there. The services are resolved lazily through Koin on first use.
 */
package com.solroro.studio.screens.intro

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun getIntroUIState(): IntroUIState {
    // The factory builds the view model with no arguments; viewModel() keeps one instance per
    // owner, so the factory runs only when none is stored yet.
    val viewModel = viewModel<IntroViewModel>(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = IntroViewModel() as T
        }
    )
    return viewModel.uiState
}

internal class IntroViewModel : ViewModel(), KoinComponent, IntroUIState.Listener {
    /**
     * Kept in Compose state so readers recompose when it is reassigned; the state gets this view
     * model as its listener.
     */
    var uiState by mutableStateOf(IntroUIState(this))

    val subscribeFlowSvc: SubscribeFlowSvc by inject()
    val navigationSvc: NavigationSvc by inject()
    val analyticsSvc: AnalyticsSvc by inject()
    val appConfigSvc: AppConfigSvc by inject()

    override fun onScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_intro.screen_intro_open())
    }

    override fun onScreenClose() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_intro.screen_intro_close())
    }

    override fun letsGo() {
        startSubscribeFlow()
    }

    /**
     * Uses replace with a horizontal slide, while the video route below uses navigate.
     */
    private fun openHomeFeed() {
        navigationSvc.replace(
            ScreenRoute.HomeScreen,
            HomeScreenNavParams(),
            NavigationTransition.SlideHorizontally
        )
    }

    // After the subscribe flow, show the configured onboarding video (if any) before the home feed
    private fun startSubscribeFlow() {
        // Read once when the flow starts, so the callback uses this value even if the config
        // changes before the flow ends.
        val lastVideo: Uri? = appConfigSvc.onboardingLastVideo
        subscribeFlowSvc.start(
            referrer = SubscribeFlowStartReferrer.Onboarding,
            onEnd = { subscribed ->
                if (lastVideo == null) {
                    openHomeFeed()
                } else {
                    // closeAction receives the watched flag, logs it, then opens the home feed, so
                    // the video always leads on to the feed.
                    val params = VideoScreenNavParams(
                        lastVideo,
                        true,
                        closeAction = { watched ->
                            analyticsSvc.log(CPXAnalyticsEvent.screen_intro.onboarding_last_video_close(watched))
                            openHomeFeed()
                        }
                    )
                    navigationSvc.navigate(ScreenRoute.VideoScreen, params)
                }
            },
        )
    }
}
