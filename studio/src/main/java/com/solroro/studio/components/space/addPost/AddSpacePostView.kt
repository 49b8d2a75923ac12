/*
 * Builds the full-screen flow for adding a space post: a camera screen and an image cropper
 * stacked in one box, each shown by its own visibility flag on a shared state object from
 * getAddSpacePostState. Callers pass the cancel and picture callbacks, and optionally a gallery
 * image to start from. On first composition the state is reset and given onCancel. After that,
 * camera results, gallery picks and crop results all go through the state's listener.
 */
package com.solroro.studio.components.space.addPost

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import com.solroro.studio.components.TakePictureCameraView
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.screens.crop.CropScreen
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.getLocalized

/**
 * 스페이스 포스트 등록을 위한 View
 */
@Composable
fun AddSpacePostView(
    applyNavigationBarsPadding: Boolean,
    onCancel: () -> Unit,
    onPictureTaken: (Bitmap) -> Unit,
    imagePickedFromGallery: Uri? = null
) {
    val addSpacePostState = getAddSpacePostState()
    val context = LocalContext.current
    // Remembered per context, so the listener gets the same lambda across recompositions; the
    // activity is looked up only when the lambda is called.
    val findActivity = remember(context) {
        {
            context.findActivity()
        }
    }

    addSpacePostState.listener.setFindActivityCallback(findActivity)

    // Keyed on Unit, so this runs once each time the view enters composition: the state is reset
    // first, then the cancel callback is stored.
    LaunchedEffect(Unit) {
        addSpacePostState.reset()
        addSpacePostState.onCancel = onCancel
    }

    // Reruns whenever the passed uri changes and does nothing for null; it passes true, while the
    // picker launcher below passes false for the same listener call.
    LaunchedEffect(imagePickedFromGallery) {
        imagePickedFromGallery?.let {
            addSpacePostState.listener.imagePickedFromGallery(imagePickedFromGallery, true)
        }
    }

    // GetContent hands back a null uri when the user leaves the picker without choosing, and that
    // null is forwarded unchanged.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        addSpacePostState.listener.imagePickedFromGallery(uri, false)
    }
    addSpacePostState.imagePickerLauncher = imagePickerLauncher

    addSpacePostState.listener.setOnPictureTakenCallback(onPictureTaken)

    // The clickable with no indication takes every tap on the container, so taps do not fall
    // through to content underneath; composed is needed so remember can be called inside the
    // modifier.
    val containerModifier = Modifier
        .fillMaxSize()
        .background(AppColor.backgroundMain)
        .statusBarsPadding()
        .composed {
            clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { }
        }

    Box(
        modifier = if (applyNavigationBarsPadding) containerModifier.navigationBarsPadding()
        else containerModifier
    ) {
        // The camera slides in from the left but disappears at once, while the cropper below
        // appears at once and slides out to the right.
        AnimatedVisibility(
            visible = addSpacePostState.cameraScreenVisible,
            modifier = Modifier.fillMaxSize(),
            enter = NavigationTransition.slideInLeftAnimation,
            exit = ExitTransition.None
        ) {
            TakePictureCameraView(
                addSpacePostState.listener::onPermissionDenied,
                onCancel,
                addSpacePostState.listener::onPictureTaken,
                onImagePickerBtnClick = addSpacePostState::showImagePicker
            )
        }

        AnimatedVisibility(
            visible = addSpacePostState.imageCropperVisibility,
            enter = EnterTransition.None,
            exit = NavigationTransition.slideOutRightAnimation
        ) {
            CropScreen(
                uri = addSpacePostState.galleryImageUri,
                onCropResult = addSpacePostState.listener::onImageCropperDone,
                onBack = addSpacePostState.listener::onImageCropperCancel,
                subtitleText = "CropSubtitle".getLocalized(),
                controller = addSpacePostState.cropScreenController,
            )
        }
    }

    // While this view is composed, a system back press calls onCancel.
    val onBack = remember(onCancel) { { onCancel() } }
    BackHandler(onBack = onBack)
}
