/*
 * Handles taps on the thanks video preview. When a video URI is present, it opens the video screen
 * and then logs an open event tagged with the screen type's name.
 */
package com.solroro.studio.screens.subscribe.components

import android.net.Uri
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ThanksVideoPreviewUIState(
    val videoUri: Uri?,
    val screenType: ThanksScreenType
) : KoinComponent {
    /**
     * Both services are resolved lazily from Koin on first access, so nothing is looked up until a
     * tap that has a video.
     */
    val navigationSvc: NavigationSvc by inject()
    val analyticsSvc: AnalyticsSvc by inject()

    fun onImageClick() {
        if (videoUri != null) {
            navigationSvc.navigate(
                route = ScreenRoute.VideoScreen,
                navParams = VideoScreenNavParams(videoUri, true)
            )

            analyticsSvc.log(event = CPXAnalyticsEvent.screen_subscribe.post_subscribe_video_open(screenType.name))
        }
    }
}
