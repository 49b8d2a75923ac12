/*
 * Builds a camera capture screen in Compose with a light toolbar, a localized title and
 * description, a 3:4 camera preview cropped by two background-colored bands, and a bottom row
 * holding the shutter and gallery buttons. The shutter reaches the preview through one remembered
 * CameraNativeViewController. A click invokes that controller's takePicture callback when it is
 * set, and CameraNativeView hands the captured Bitmap to onPictureTaken. A camera permission check
 * runs alongside the layout and reports denial through onPermissionDenied.
 */
package com.solroro.studio.components

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.solroro.studio.R
import com.solroro.studio.components.cameraView.CameraNativeView
import com.solroro.studio.components.cameraView.CameraNativeViewController
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

@Composable
fun TakePictureCameraView(
    onPermissionDenied: () -> Unit,
    onCancel: () -> Unit,
    onPictureTaken: (Bitmap) -> Unit,
    onImagePickerBtnClick: () -> Unit
) {
    // The instance is kept across recompositions, so the shutter click below and CameraNativeView
    // both work with the same controller.
    val cameraViewController = remember { CameraNativeViewController() }

    // This is built only once, so the back item keeps the onCancel lambda from the first
    // composition even if a later caller passes a different one.
    val toolbarConfig = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back(action = onCancel),
            endItem = ToolbarItemConfig.help
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Its content is empty, so this call only checks the permission and reports denial. The
        // preview further down is composed whatever the outcome.
        CheckPermission(
            permission = Manifest.permission.CAMERA,
            onPermissionDenied = onPermissionDenied,
            content = {}
        )

        // This is read once from the constraints. Later changes to the constraints do not update
        // it while this composable stays in composition.
        val screenWidth = remember { this.maxWidth }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ToolbarView(
                config = toolbarConfig,
                modifier = Modifier.zIndex(2f)
            )

            Spacer(Modifier.height(5.dp))

            UI.TextView(
                text = "SpaceCameraScreenTitle".localized,
                modifier = Modifier.zIndex(2f),
                style = AppTextStyle.h6,
                color = AppColor.accent2,
                align = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            UI.TextView(
                text = "SpaceCameraScreenDescription".localized,
                modifier = Modifier
                    .padding(horizontal = 30.dp)
                    .zIndex(2f),
                style = AppTextStyle.body2,
                color = AppColor.midtone1,
                align = TextAlign.Center
            )

            Spacer(Modifier.height(20.dp))

            // Example: on a 360dp-wide screen this box is 360 by 480dp and drawn 60dp higher. The
            // two 60dp masks then leave a 360 by 360dp visible area. Offset moves only the
            // drawing, so the spacer below still lays out from the unshifted position.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .offset(y = -screenWidth / 6f),
                contentAlignment = Alignment.TopStart,
            ) {
                CameraNativeView(
                    controller = cameraViewController,
                    onPictureTaken = onPictureTaken,
                    modifier = Modifier.fillMaxSize()
                )

                // Masks above and below the preview
                Box(
                    modifier = Modifier
                        .background(AppColor.backgroundMain)
                        .fillMaxWidth()
                        .height(screenWidth / 6f)
                        .align(Alignment.TopCenter)
                )

                // This mirrors the top mask on the lower edge and uses the same height, so the
                // visible part of the preview stays vertically centered within the box.
                Box(
                    modifier = Modifier
                        .background(AppColor.backgroundMain)
                        .fillMaxWidth()
                        .height(screenWidth / 6f)
                        .align(Alignment.BottomCenter)
                )
            }

            // This takes up the leftover column height. The buttons are not part of the column, so
            // this spacer does not position them.
            Spacer(Modifier.weight(1f))
        }

        // The buttons are aligned in the outer box, so they overlay the bottom of the screen
        // instead of following the column. Clicking does nothing while the controller's
        // takePicture is still null.
        CameraAndGalleryButtons(
            modifier = Modifier
                .padding(bottom = 16.dp)
                .align(Alignment.BottomCenter),
            onCameraButtonClick = { cameraViewController.takePicture?.invoke() },
            onGalleryButtonClick = onImagePickerBtnClick
        )
    }
}

/**
 * Example: the leading spacer is 24 + 44 = 68dp, matching the 24dp gap plus the 44dp gallery
 * button on the right. The row measures 68 + 62 + 24 + 44 = 198dp, so the 62dp shutter sits at its
 * exact center.
 */
@Composable
fun CameraAndGalleryButtons(
    modifier: Modifier,
    onCameraButtonClick: (() -> Unit)?,
    onGalleryButtonClick: () -> Unit
) {
    val bottomThumbButtonSize = 44.dp
    val bottomActionButtonSize = 62.dp
    val thumbnailMarginStart = 24.dp
    val actionButtonMarginStart = 24.dp

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Balances the gallery button so the shutter stays centered
        Spacer(Modifier.size(thumbnailMarginStart + bottomThumbButtonSize))

        BottomActionImageButton(
            action = onCameraButtonClick,
            iconRes = R.drawable.camera_shutter_button,
            modifier = Modifier.size(bottomActionButtonSize)
        )

        Spacer(Modifier.size(actionButtonMarginStart))

        ImageButton(
            modifier = Modifier.size(bottomThumbButtonSize),
            action = onGalleryButtonClick,
            resId = R.drawable.space_gallery_btn
        )
    }
}
