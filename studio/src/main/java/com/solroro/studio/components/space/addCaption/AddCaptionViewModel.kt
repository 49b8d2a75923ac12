/*
 * Uploads either the image or the video held in AddCaptionUIState to a space and hands the created
 * post to a callback that the screen registers. The send action on the state calls back into this
 * view model, which picks the upload path from contentType. Both paths clear the text field's
 * focus and set uiState.loadingState to a dimmed or progress indicator, then set it to Hidden when
 * they finish. Missing input or a failed service call ends in a retryable error dialog whose retry
 * runs the same send again.
 */
package com.solroro.studio.components.space.addCaption

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SpaceDataSvc
import com.solroro.studio.utils.ImageUploadCallback
import com.solroro.studio.utils.compose.Color
import com.solroro.studio.utils.getLocalized
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * spaceId.rawValue identifies the space both for addPost and for the video upload-permission
 * request.
 */
class AddCaptionViewModel(val spaceId: SpaceId) :
    ViewModel(), KoinComponent, AddCaptionUIState.Listener {

    private val spaceDataSvc: SpaceDataSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()

    /**
     * The state receives this view model as its listener, so UI events on the state reach the
     * overrides below.
     */
    val uiState = AddCaptionUIState(listener = this)

    /**
     * Stays null until setSuccessCallback is called; while it is null, a successful upload still
     * hides the loading state but notifies no one.
     */
    private var onSuccessCallback: ((SpacePostDomainModel, AddCaptionViewContentType) -> Unit)? = null

    private fun uploadImage() {

        if(uiState.bitmap == null) {
            showRetryableErrorMessage()
            return
        }

        // 로딩 상태 표시
        uiState.loadingState.value = LoadingState.VisibleDimming(color = Color(0, 0.35f))

        // 포커스 제거
        uiState.sendTextViewController.clearFocus?.invoke()

        // 코루틴으로 이동
        viewModelScope.launch {

            // A null result is treated as failure below. An empty caption is sent as null, not as
            // an empty string.
            val result = spaceDataSvc.addPost(
                spaceId = spaceId.rawValue,
                image = uiState.bitmap!!,
                message = uiState.captionText.ifEmpty { null }
            )

            // 숨김 처리
            uiState.loadingState.value = LoadingState.Hidden

            // 업로드에 실패한 경우,
            if(result == null) {
                showRetryableErrorMessage()
                return@launch
            }

            // 성공 처리
            onSuccessCallback?.invoke(result, uiState.contentType)
        }
    }

    /**
     * One progress indicator covers three stages: a permission request that returns the post and
     * its upload target, the file upload reporting percentages, then an optional processing wait
     * whose length comes from AppConfigSvc.
     */
    private fun uploadVideo() {
        // 비디오 업로드 처리
        val videoUri = uiState.videoUri

        if(videoUri == null) {
            showRetryableErrorMessage()
            return
        }

        // 진행 상태 표시
        uiState.loadingState.value = LoadingState.Progress("VideoCameraRender1".getLocalized(), 0)

        // 포커스 제거
        uiState.sendTextViewController.clearFocus?.invoke()

        // 코루틴으로 이동
        viewModelScope.launch {

            // 업로드 권한 획득
            val permLoadingState = spaceDataSvc.getUploadVideoPermission(
                spaceId = spaceId.rawValue,
                message = uiState.captionText
            )

            // All three values are required: uploadInfo supplies the upload url and form fields,
            // and spacePost is what the success callback later receives.
            if(permLoadingState == null || permLoadingState.spacePost == null || permLoadingState.uploadInfo == null) {
                uiState.loadingState.value = LoadingState.Hidden
                showRetryableErrorMessage()
                return@launch
            }

            // 업로드 진행
            val result = spaceDataSvc.uploadVideoToSpacePost(
                url = permLoadingState.uploadInfo.url,
                formData = permLoadingState.uploadInfo.fields,
                fileUri = videoUri,
                imageUploadCallback = object: ImageUploadCallback {
                    // Each reported percentage replaces the loading state with a new Progress
                    // carrying the same message; for example, 42 gives progress = 42.
                    override fun onProgressUpdate(percentage: Int) {
                        uiState.loadingState.value = LoadingState.Progress(
                            message = "VideoCameraRender1".getLocalized(),
                            progress = percentage
                        )
                    }
                }
            )

            if(result == false) {
                uiState.loadingState.value = LoadingState.Hidden
                showRetryableErrorMessage()
                return@launch
            }

            // 성공 처리
            val delaySecond = appConfigSvc.postUploadTimelapseDelay

            // A value of zero skips the processing message and reports success at once; any other
            // value shows the message at 100 for that many seconds first.
            if(delaySecond != 0) {
                uiState.loadingState.value = LoadingState.Progress(
                    message = "SpaceVideoProcessingTitle".getLocalized(),
                    progress = 100// 100%로 표시한다.
                )

                // The delay is in seconds, so 3 becomes a 3000 ms wait in this coroutine. The
                // wait is cancelled with viewModelScope when the view model is cleared.
                delay((delaySecond * 1000).toLong())
                uiState.loadingState.value = LoadingState.Hidden
                // Both branches report the post from the permission step, converted with toModel;
                // the upload call itself yields only a success flag.
                onSuccessCallback?.invoke(permLoadingState.spacePost.toModel(), uiState.contentType)
            } else {
                // Delay가 없는 경우
                uiState.loadingState.value = LoadingState.Hidden
                onSuccessCallback?.invoke(permLoadingState.spacePost.toModel(), uiState.contentType)
            }
        }
    }

    /**
     * Every failure path comes here, so the loading indicator is always cleared before the dialog
     * appears.
     */
    private fun showRetryableErrorMessage() {
        uiState.loadingState.value = LoadingState.Hidden
        // Retry re-enters onBtnSend, which reads contentType and the inputs again; for video this
        // also makes a fresh permission request.
        dialogBoxSvc.showRetryableError(action = {
            onBtnSend()
        })
    }

    override fun onBtnSend() {
        when(uiState.contentType) {
            AddCaptionViewContentType.Image -> {
                // 이미지 업로드
                uploadImage()
            }
            AddCaptionViewContentType.Video -> {
                uploadVideo()
            }
        }
    }

    override fun onVideoClick() {
        val videoUri = uiState.videoUri ?: return

        // Opens the local video in the video screen, tagged with the fixed analytics type
        // Timelapse.
        navigationSvc.navigate(
            ScreenRoute.VideoScreen,
            VideoScreenNavParams(
                videoUrl = videoUri,
                videoAnalyticsType = "Timelapse",
            )
        )
    }

    /**
     * Replaces any earlier callback, so only the latest one is invoked.
     */
    override fun setSuccessCallback(callback: (SpacePostDomainModel, AddCaptionViewContentType) -> Unit) {
        this.onSuccessCallback = callback
    }
}
