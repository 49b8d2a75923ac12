/*
 * View model for a video player screen. It takes its navigation params from the cache once at
 * construction, builds the UI state from them with defaults, and acts as that state's listener. A
 * share click logs an analytics event, then either downloads the video over HTTP and shares the
 * downloaded file, or shares the video URI directly as a local file. Closing pops navigation and
 * passes a completion score to the params' close action.
 */
package com.solroro.studio.screens.videoScreen

import androidx.core.net.toFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.HTTPSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toHttpUrl
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VideoScreenViewModel(
    videoNavParamsId: VideoScreenNavParams.Id
) : ViewModel(), KoinComponent, VideoScreenUIState.Listener {
    val cacheSvc by inject<CacheSvc>()
    val navigationSvc by inject<NavigationSvc>()
    val shareIntentSvc by inject<ShareIntentSvc>()
    val httpSvc by inject<HTTPSvc>()
    val dialogBoxSvc by inject<DialogBoxSvc>()
    val analyticsSvc by inject<AnalyticsSvc>()

    /**
     * Params are nullable; every use below falls back to a default when they are absent.
     */
    val params = cacheSvc.removeData(videoNavParamsId, VideoScreenNavParams::class.java)

    /**
     * Without params, the video fills the height, and the share button, download-before-share and
     * looping are all off.
     */
    val uiState = VideoScreenUIState(
        videoUri = params?.videoUrl,
        listener = this,
        fillHeight = params?.fillHeight ?: true,
        showShareBtn = params?.showShareBtn ?: false,
        downloadBeforeShare = params?.downloadBeforeShare ?: false,
        loop = params?.loop ?: false
    )

    private fun downloadAndShareVideo() {
        // With no URL, or a URL that toHttpUrl cannot convert, nothing happens and no progress
        // message is shown.
        params?.videoUrl?.toHttpUrl()?.let { videoUrl ->
            uiState.showDownloadProgressMessage = true

            viewModelScope.launch {
                try {
                    // Download the video
                    val data =
                        httpSvc.downloadFile(videoUrl, "video/mp4", "timelapse_video.mp4")

                    // A missing file after the download gets the same error dialog as a thrown
                    // exception.
                    if (data.exists()) {
                        shareIntentSvc.shareFile(
                            file = data,
                            mediaType = "video/mp4",
                            displayName = "Draw_with_Solroro"
                        )
                    } else {
                        dialogBoxSvc.showRegularDialogBox(
                            title = "DialogBoxGenericErrorTitle".localized(),
                            body = "ErrorDownloadingVideoPopupDescription".localized(),
                            buttons = listOf(DialogBoxButtonModel.GotIt)
                        )
                    }
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so it must be rethrown here.
                    // Otherwise cancelling viewModelScope would show the error dialog instead of
                    // stopping the coroutine.
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    dialogBoxSvc.showRegularDialogBox(
                        title = "DialogBoxGenericErrorTitle".localized(),
                        body = "ErrorDownloadingVideoPopupDescription".localized(),
                        buttons = listOf(DialogBoxButtonModel.GotIt)
                    )
                }
                // Reached after both a successful share and a handled failure. It is skipped only
                // when the coroutine is cancelled.
                uiState.showDownloadProgressMessage = false
            }
        }
    }

    private fun shareLocalFile() {
        try {
            viewModelScope.launch {
                val file = params?.videoUrl?.toFile()
                // Shares nothing, and shows no dialog, when there is no URL or no file at that
                // path.
                if (file != null && file.exists()) {
                    shareIntentSvc.shareFile(
                        file = file,
                        mediaType = "video/mp4",
                        displayName = "Draw_with_Solroro"
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onVideoEnded() {
        // Behaves like a press of the close button, but only when params asked for auto close.
        if (autoClose) onCloseBtn()
    }

    override fun onShareBtnClick() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_video_player.btn_share_video(params?.videoAnalyticsType ?: "")
        )

        if (uiState.downloadBeforeShare) {
            downloadAndShareVideo()
        } else {
            shareLocalFile()
        }
    }

    override fun onCloseBtn() {
        navigationSvc.pop()

        // compute completion percentage out of 10
        with(uiState.videoControlsState) {
            // Position is scaled to tenths of the duration. For example, 4500 of 30000 gives 1.5,
            // which rounds to 2. A null duration divides by 1 instead.
            var completed =
                (currentVideoPosition.toFloat() / (videoDuration?.toFloat() ?: 1f) * 10f).roundToInt()
            // A score of zero is raised to 1. For example, 200 of 30000 gives 0.07, which rounds
            // to 0 and is reported as 1.
            if (completed == 0) completed = 1

            params?.closeAction?.invoke(completed)
        }
    }

    val autoClose = params?.autoClose ?: false
}
