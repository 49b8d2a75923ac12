/*
 * Composes a final-frame capture flow from three layers in one Box: a camera screen, a preview of
 * the captured bitmap, and a cropper for gallery images, with later layers drawn over earlier
 * ones. FinalFrameView connects a FinalFrameViewModel's uiState to these layers. It gives the
 * state an activity finder, the gallery launcher and the caller's onCancel, and sends each child
 * event to uiState.listener. Flags on uiState choose whether the preview or the cropper covers the
 * camera. Keep It passes uiState.takenPicture, asserted non-null, to onContinue.
 */
package com.solroro.studio.screens.timelapses.components.finalFrameView

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.solroro.studio.components.CameraAndGalleryButtons
import com.solroro.studio.components.CheckPermission
import com.solroro.studio.components.cameraView.CameraNativeView
import com.solroro.studio.components.cameraView.CameraNativeViewController
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.screens.crop.CropScreen
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedColored
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.getLocalized

@Composable
fun FinalFrameView(onContinue: (Bitmap) -> Unit, onCancel: () -> Unit) {
    // Because remember has no key, the view model is created once and kept across recompositions,
    // and it is dropped when FinalFrameView leaves the composition.
    val viewModel = remember { FinalFrameViewModel() }
    val uiState = viewModel.uiState
    // Activity 찾기
    val context = LocalContext.current
    // Keyed on context, so the lambda is rebuilt only when the context changes. The listener
    // receives a callback rather than an activity reference.
    val findActivityCallback = remember(context) { { context.findActivity() } }
    // This runs on every recomposition and registers the same remembered callback again.
    uiState.listener.setFindActivityCallback(findActivityCallback)
    // 선택된 이미지 처리를 위한 Launcher 생성
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = remember(uiState) {
            { uri: Uri? ->
                uiState.listener.imagePickedFromGallery(uri)
            }
        }
    )
    // Both assignments run on every recomposition, so uiState always holds the current launcher
    // and the latest onCancel from the caller.
    uiState.imagePickerLauncher = imagePickerLauncher
    uiState.onCancel = onCancel

    Box(contentAlignment = Alignment.TopStart) {
        // This is the base layer and is always composed. The preview and the cropper are drawn on
        // top of it when their flags are set.
        FinalFrameCameraView(
            uiState.listener::onPermissionDenied,
            uiState.listener::onBackPress,
            uiState.listener::onPictureTaken,
            uiState.listener::cameraViewOffsetMeasured,
            uiState.listener::onImagePickerBtn
        )
        // The preview comes after the camera in the Box, so it covers the camera while
        // finalFramePreviewVisible is true, and it fades in and out.
        AnimatedVisibility(uiState.finalFramePreviewVisible, enter = fadeIn(), exit = fadeOut()) {
            FinalFramePreview(
                uiState.cameraViewOffset,
                uiState.takenPicture,
                uiState.listener::onBackPress,
                { onContinue(uiState.takenPicture!!) })
        }
        // The cropper appears at once because it has no enter transition, but it fades out when
        // imageCropperVisible turns false.
        AnimatedVisibility(
            uiState.imageCropperVisible,
            enter = EnterTransition.None,
            exit = fadeOut()
        ) {
            CropScreen(
                uri = uiState.galleryImageUri,
                onCropResult = uiState.listener::onImageCropperDone,
                onBack = uiState.listener::onBackPress,
                subtitleText = "CropSubtitle".getLocalized(),
                cornerRadius = 0.75f,
                controller = uiState.cropScreenController
            )
        }
    }
    // While the dialog box service shows a dialog, this handler is disabled and back presses go to
    // other handlers. Otherwise the listener decides what back does.
    BackHandler(!uiState.dialogBoxSvc.uiState.visible.value) {
        uiState.listener.onBackPress()
    }
}

@Composable
fun FinalFrameCameraView(
    onPermissionDenied: () -> Unit,
    onCancel: () -> Unit,
    onPictureTaken: (Bitmap?) -> Unit,
    onCameraViewOffsetMeasured: (Float) -> Unit,
    onImagePickerBtnClick: () -> Unit
) {
    // The camera view and the camera button share this controller, and remember keeps the same
    // instance across recompositions.
    val cameraController = remember { CameraNativeViewController() }

    // 상단 back btn을 위한 liveController
    val liveController = remember {
        // Because remember has no key, only the first onCancel is captured, and later values
        // passed in are ignored.
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back(onCancel),
            endItem = ToolbarItemConfig.help
        )
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.backgroundMain)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The content lambda is empty, so the only effect is the camera permission check and its
        // denial callback.
        CheckPermission(android.Manifest.permission.CAMERA, onPermissionDenied) {}
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ToolbarView(liveController, Modifier.zIndex(2f))
            // This weighted spacer takes up the leftover height, which pushes the camera box, text
            // and buttons to the bottom of the column.
            Spacer(Modifier.weight(1f))
            // With an aspect ratio of 0.75, height is width divided by 0.75, so a box 1080 px wide
            // is 1440 px tall. After each layout, its y position within the Column is reported in
            // pixels.
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(0.75f)
                    .onGloballyPositioned { layoutCoordinates ->
                        onCameraViewOffsetMeasured(
                            layoutCoordinates.positionInParent().y
                        )
                    },
                contentAlignment = Alignment.TopStart
            ) {
                CameraNativeView(
                    cameraController,
                    onPictureTaken,
                    Modifier.fillMaxSize()
                )
            }
            // Fixed gaps of 12 dp and 16 dp separate the camera box, the description and the
            // buttons.
            Spacer(Modifier.height(12.dp))
            UI.TextView(
                "VideoCameraDescription".getLocalized(),
                Modifier.zIndex(2f),
                AppTextStyle.body9,
                AppColor.midtone1,
                align = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            // takePicture is nullable, so a tap on the camera button does nothing while it is
            // null.
            CameraAndGalleryButtons(
                Modifier.padding(bottom = 16.dp), onCameraButtonClick = {
                    cameraController.takePicture?.invoke()
                }, onGalleryButtonClick = onImagePickerBtnClick
            )
        }
    }
}

@Composable
fun FinalFramePreview(
    cameraViewOffsetY: Int,
    takenPicture: Bitmap?,
    onCancel: () -> Unit,
    onContinue: () -> Unit
) {
    // As in the camera view, the toolbar keeps the onCancel from the first composition.
    val liveController = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back(onCancel),
            endItem = ToolbarItemConfig.help
        )
    }
    // This Box uses the same background and the same status and navigation bar padding as the
    // camera screen, so offsets measured there line up here.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.backgroundMain)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        ToolbarView(liveController)
        // No image is drawn while takenPicture is null. The toolbar and the buttons still show.
        if (takenPicture != null) {
            // The image is shifted down by cameraViewOffsetY pixels, so the captured picture sits
            // where the camera box was.
            Image(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, cameraViewOffsetY) },
                contentScale = ContentScale.FillWidth,
                painter = BitmapPainter(takenPicture.asImageBitmap()),
                contentDescription = null
            )
        }
        // Two buttons of 122 dp with a 10 dp gap make a row 254 dp wide, centered at the bottom.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Retake calls the same onCancel as the toolbar's back item, which FinalFrameView sets
            // to the listener's onBackPress.
            UI.Button.RoundedColored(
                Modifier.width(122.dp),
                "VideoCameraRetake".getLocalized(),
                background = AppColor.accent2,
                action = onCancel
            )
            with(UI) { Spacer(10.dp) }
            // Keep It calls onContinue, which forwards the taken bitmap to the caller.
            UI.Button.RoundedColored(
                Modifier.width(122.dp),
                "VideoCameraKeepIt".getLocalized(),
                background = AppColor.accent1,
                action = onContinue
            )
        }
    }
}
