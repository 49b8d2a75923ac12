/*
 * Shows the crop step: a title, a caller-supplied subtitle, an image cropper view and a crop
 * button, all inside a base screen with a light toolbar. An ImageCropperState is kept across
 * recompositions and holds both the cropper's controller and the loading flag. The cropper view
 * reports to it when it has loaded and when a crop succeeds, and the button asks it to start
 * cropping. The loading overlay stays up until the view has loaded, comes back on a crop click,
 * and clears when a result arrives, which is then forwarded to onCropResult. When a controller is
 * passed in, its reset hook is routed to the cropper's reset.
 */
package com.solroro.studio.screens.crop

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.imageCropperView.ImageCropperView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import java.io.File

@Composable
fun CropScreen(
    uri: Uri?,
    color: Color = AppColor.accent2,
    onCropResult: (Uri) -> Unit,
    onBack: (() -> Unit)? = null,
    subtitleText: String,
    cornerRadius: Float = 1.0f,
    shape: CropShape = CropShape.Rectangle,
    controller: CropScreenController? = null
) {
    // remember has no keys, so this state and the onCropResult lambda it captured outlive
    // recompositions; a different lambda passed in later is never called.
    val state = remember { ImageCropperState(onCropResult) }

    if (controller != null) {
        // The lambda is rebuilt only when state changes. It reads resetCropView when it is
        // invoked, so it still works if the cropper view sets that hook after this assignment.
        controller.resetCropView = remember(state) {
            { state.cropViewController.resetCropView?.invoke() }
        }
    }

    // Built once, so it reflects onBack only as first passed. The back item appears only when
    // onBack is non-null; help is always shown.
    val toolbarConfig = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = onBack?.let { ToolbarItemConfig.back(action = it) },
            endItem = ToolbarItemConfig.help
        )
    }

    val context = LocalContext.current
    // The cropped image is written to this file; it is ensured to exist on every composition.
    val outputFile = File(context.filesDir, "crop_output.jpg")
    outputFile.createNewFile()
    // The file path is fixed under filesDir, so every crop on this screen targets the same output
    // location.
    val outputUri = remember { Uri.fromFile(outputFile) }

    BaseScreen(
        config = toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        isLoading = state.showLoading
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(toolbarHeight + 5.dp))
            UI.TextView(
                text = "CropTitle".localized,
                style = AppTextStyle.h6,
                color = AppColor.accent2,
                align = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            UI.TextView(
                text = subtitleText,
                style = AppTextStyle.body2,
                color = AppColor.midtone1,
                align = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            Spacer(Modifier.height(20.dp))

            // uri must be non-null here, or the non-null assertion throws a NullPointerException.
            ImageCropperView(
                sourceUri = uri!!,
                outputUri = outputUri!!,
                controller = state.cropViewController,
                onCropResult = state::onCropResult,
                onImageLoaded = state::onScreenLoaded,
                framePadding = 20.dp,
                aspectRatio = cornerRadius,
                shape = shape,
                modifier = Modifier.fillMaxWidth()
            )

            // The weight takes up all remaining height, which pins the button near the bottom with
            // 22dp of space below it.
            Spacer(Modifier.weight(1f))

            UI.Button.RoundedOrange(
                modifier = Modifier.width(140.dp),
                text = "CropButton".localized,
                action = state::onCropClick
            )
            Spacer(Modifier.height(22.dp))
        }
    }

    // System back is intercepted only when onBack is given; otherwise the default back behaviour
    // applies.
    if (onBack != null) {
        BackHandler(onBack = onBack)
    }
}
