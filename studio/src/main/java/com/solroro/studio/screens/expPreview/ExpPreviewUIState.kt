/*
 * Holds the state of the experience preview screen: the loading and visibility flags, the video
 * URI, and the playback and controls state shared with the video view. By default one mode state
 * feeds both the controls state and the video state, so both follow the same mode. The toolbar is
 * built once, at construction, from the loading flag and the injected controls service. Its end
 * message fades in only while the controls are hidden and nothing is loading. The screen receives
 * user actions and load results through the Listener.
 */
package com.solroro.studio.screens.expPreview

import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.videoView.ControlsState
import com.solroro.studio.components.videoView.Mode
import com.solroro.studio.components.videoView.VideoControlsState
import com.solroro.studio.components.videoView.VideoState
import com.solroro.studio.components.videoView.controlsAppearAnimationSpec
import com.solroro.studio.services.VideoControlsHelperSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.modifiers.animatedVisibility
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Each parameter default can read only the parameters before it, so videoMode must come before
 * videoControlsState, and videoControlsState before videoState. The default controls state ignores
 * its mock and back clicks and caps the duration at 120000 ms.
 */
class ExpPreviewUIState(
    val showLoading: Boolean = true,
    val videoUrl: Uri? = null,
    val visible: Boolean = false,
    private val videoMode: State<Mode> = mutableStateOf(Mode.Maximized),
    var videoControlsState: VideoControlsState = VideoControlsState(
        mode = videoMode,
        onMaximizeClick = {},
        onStopClick = {},
        maxDuration = 120000L
    ),
    val videoState: VideoState = VideoState(
        mode = videoMode,
        controlsState = videoControlsState
    ),
    val listener: Listener
) : KoinComponent {

    // The service is resolved through Koin on first access, which happens while toolbarConfig is
    // initialised, so Koin must already be started when an instance is built.
    private val videoControlsHelperSvc: VideoControlsHelperSvc by inject()

    // The screen's callbacks; onVideoLoaded passes the video's pixel size and its duration.
    interface Listener {
        fun onBackPress()
        fun onVideoLoaded(size: Size, videoDuration: Long)
        fun onStartExperienceClick()
    }

    // Evaluated once per instance, so animationEnabled reflects showLoading at construction; copy
    // rebuilds it with the new flag.
    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        visible = !showLoading,
        alphaAnimationSpec = tween(500),
        startItem = ToolbarItemConfig.close { listener.onBackPress() },
        endItem = if (!videoControlsHelperSvc.videoControlsVisible) {
            // The end message is added only if the service reports the controls hidden at
            // construction; otherwise the toolbar has no end item.
            ToolbarItemConfig.StaticView(
                ToolbarItemConfig.Content.View {
                    // The visibility lambda re-reads controlsInvisible each time it runs, so the
                    // message follows later loading and controls changes. The end padding is 26 dp
                    // in landscape and 15 dp otherwise.
                    Box (
                        modifier = Modifier
                            .fillMaxHeight()
                            .padding(
                                end = if (videoState.isVideoLandscape) 26.dp else 15.dp
                            )
                            .animatedVisibility(
                                visible = { controlsInvisible },
                                animationSpec = controlsAppearAnimationSpec
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        UI.TextView(
                            text = "ExpPreviewTopMsg".localized,
                            modifier = Modifier.align(Alignment.Center),
                            style = AppTextStyle.button5,
                            color = AppColor.foreground1,
                            align = TextAlign.Center,
                        )
                    }
                }
            )
        } else {
            null
        }
    )

    // For example, showLoading false, controls not loading and controls Invisible gives true; any
    // loading flag set gives false.
    val controlsInvisible: Boolean
        get() {
            return (!showLoading && !videoControlsState.showLoading) &&
                    videoControlsState.controlsVisible == ControlsState.Invisible
        }

    // Keeps the current video controls, video state and listener; the video mode starts fresh.
    fun copy(
        showLoading: Boolean = this.showLoading,
        videoUrl: Uri? = this.videoUrl,
        visible: Boolean = this.visible
    ): ExpPreviewUIState = ExpPreviewUIState(
        showLoading = showLoading,
        videoUrl = videoUrl,
        visible = visible,
        videoControlsState = videoControlsState,
        videoState = videoState,
        listener = listener
    )
}
