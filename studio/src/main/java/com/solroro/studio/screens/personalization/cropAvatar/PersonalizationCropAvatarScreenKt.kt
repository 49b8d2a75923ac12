/*
 * Shows the shared crop screen for the given image with a circular crop shape and a localized
 * subtitle, and passes each crop result to the crop-avatar view model.
 */
package com.solroro.studio.screens.personalization.cropAvatar

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.screens.crop.CropScreen
import com.solroro.studio.screens.crop.CropShape
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.getLocalized

@Composable
fun PersonalizationCropAvatarScreen(url: Uri) {
    val viewModelX: PersonalizationCropAvatarViewModel = viewModel()
    CropScreen(url, AppColor.accent3, onCropResult = viewModelX::onCropResult, subtitleText = getLocalized("CropSubtitle"), shape = CropShape.Circle)
}
