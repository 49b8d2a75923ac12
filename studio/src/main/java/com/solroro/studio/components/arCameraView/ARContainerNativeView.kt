/*
 * Embeds a native AR camera view in Compose and connects it to its caller. The AndroidView factory
 * sets session data and callbacks on the view once, then points each lambda on the shared
 * ARNativeViewController at a view method, so callers drive the camera through the controller. On
 * each recomposition the update block pushes opacity, the current bitmap, drag mode, the animated
 * outline color and the recording and lifecycle flags. A DisposableEffect forwards the host's
 * resume and pause events to the view, and smartTraceOn links the controller's smart-trace switch
 * to the outline color.
 */
package com.solroro.studio.components.arCameraView

import android.graphics.Bitmap
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.toInt

@Composable
fun ARContainerNativeView(
    sessionId: String,
    bitmap: MutableState<Bitmap?>,
    experience: ExperienceDomainModel?,
    opacity: Float,
    initializedCallback: () -> Unit,
    firstFrameRecognized: (Float) -> Unit,
    onScreenTouchInDragMode: () -> Unit,
    handleLifeCycle: Boolean,
    onClick: () -> Unit,
    controller: ARNativeViewController,
    dragModeOn: MutableState<Boolean>,
    initialOutlineTransformation: ProjectDomainModel.ImageTransformation?,
    initialDumbModeTransform: ProjectDomainModel.ImageTransformation?,
    onOutlineTransformChange: (ProjectServerModel.ImageTransformation) -> Unit,
    onViewTransform: (ProjectServerModel.ImageTransformation) -> Unit,
    onPictureTaken: ((Bitmap?) -> Unit)? = null,
    onRecordingStarted: () -> Unit,
    onRecordingResumed: () -> Unit,
    onRecordingPaused: () -> Unit,
    recordingTimerIncremented: () -> Unit,
    wasRecordingStartedAtLeastOneTime: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    // Remembered so it survives recomposition; it is written only by
    // controller.switchSmartTraceMode and read by the outline color animation.
    val smartTraceOn = remember { mutableStateOf(false) }

    // Drag mode wins over smart trace, and the default frame color applies only when both are off;
    // changes fade over 300 ms and are applied as an Int in the update block.
    val outlineForegroundColor by animateColorAsState(
        targetValue = when {
            dragModeOn.value -> AppColor.accent3
            smartTraceOn.value -> AppColor.accent2
            else -> AppTheme.colors.arNativeViewDumbModeFrameOutline
        },
        tween(300)
    )

    val view = ARContainerView(context)

    // The factory runs once, so sessionId, experience and the callbacks keep their
    // first-composition values; only the update block's values are reapplied when inputs change.
    AndroidView(
        factory = {
            view.apply {
                this.sessionId = sessionId
                this.coroutineScope = coroutineScope
                this.experience = experience
                this.pictureTakenCallback = onPictureTaken
                this.initialOutlineTransformation = initialOutlineTransformation
                this.initialDumbModeTransform = initialDumbModeTransform
                this.onArLayerTransform = onOutlineTransformChange
                this.onViewTransform = onViewTransform
                this.onRecordingStarted = onRecordingStarted
                this.onRecordingResumed = onRecordingResumed
                this.onRecordingPaused = onRecordingPaused
                this.recordingTimerIncremented = recordingTimerIncremented

                // The stored flag is the negation of the mode passed. For example, calling with
                // false sets smartTraceOn to true, which animates the outline to accent2, and the
                // view then receives false.
                controller.switchSmartTraceMode = { mode ->
                    smartTraceOn.value = !mode
                    this.switchSmartTraceMode(mode)
                }

                // The lens switches only when a wide lens is supported, but the callback always
                // runs, reporting support and the isWideLens value read after any switch.
                controller.changeLens = { callback ->
                    if (wideLensSupported)
                        this.switchLens()
                    callback(wideLensSupported, isWideLens)
                }
                controller.takeSnapshot = { this.takeSnapshot() }

                controller.recalibrate = { this.recalibrate() }

                controller.enableAutofocus = { this.enableAutoFocus() }
                controller.lockFocus = { this.lockFocus() }
                controller.resetOutlinePosition = { this.resetOutlineLayerPosition() }
                // The argument given to controller.stopRecording is passed straight through to
                // stopRecordingVideo.
                controller.stopRecording = { this.stopRecordingVideo(it) }
                controller.startRecording = { this.startRecordingVideo() }
                controller.changeSurfaceShape = { size ->
                    this.onSurfaceShapeChange(size)
                }
                controller.setAutoTrackEnabled = { autoTrack ->
                    this.setAutoTrackEnabled(autoTrack)
                }

                this.onScreenTouchInDragMode = onScreenTouchInDragMode

                // init runs after every property and controller lambda has been assigned; onClick
                // is handed over as the view's onCameraLtClick.
                this.init(
                    lifecycleOwner = lifecycleOwner,
                    initCallback = initializedCallback,
                    firstFrameRecognized = firstFrameRecognized,
                    onCameraLtClick = onClick
                )
            }
        },
        update = {
            it.setOpacity(opacity)
            it.setArBitmap(bitmap.value)
            it.setDragMode(dragModeOn.value)
            it.setArOutlineLayerColor(outlineForegroundColor.toInt())
            it.wasRecordingStartedAtLeastOneTime = wasRecordingStartedAtLeastOneTime
            it.handleLifeCycle = handleLifeCycle
        }
    )

    // Forward resume/pause of the hosting lifecycle to the camera view
    DisposableEffect(Unit) {
        // onResume calls super before resuming the view, while onPause pauses the view before
        // calling super.
        val observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                view.onResume()
            }

            override fun onPause(owner: LifecycleOwner) {
                view.onPause()
                super.onPause(owner)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops lifecycle events from reaching the view after
        // this composable leaves the composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

}
