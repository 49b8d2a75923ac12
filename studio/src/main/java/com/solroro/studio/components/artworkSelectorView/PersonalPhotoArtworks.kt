/*
 * Shows the personal photo grid from the Photo-index slots of the selector state. Its header cell
 * asks for a subscription while photos are locked; otherwise it opens a content picker for any
 * image type. A picked image goes to the listener's cropper, and deletions go to the state's
 * delete handler.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

import com.solroro.studio.R
import com.solroro.studio.utils.getLocalized

@Composable
fun PersonalPhotoArtworks(state: ArtworkSelectorState) {

    // Remembered across recompositions so the same launcher stays registered; a cancelled pick
    // delivers null, which is dropped without opening the cropper.
    val getContent = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) state.listener.showImageCropper(uri)
    }

    ArtworkImagesGrid(
        images = state.items[ArtworkType.Photo.index],
        listState = state.listsStates[ArtworkType.Photo.index],
        bottomInset = state.additionalContentBottomPadding,
        itemClick = state::selectItem,
        deselectClick = state::deselectClick,
        header = {
            val icon = if (state.isPersonalPhotoLocked) R.drawable.artwork_lock_icon_gray
            else R.drawable.artwork_add_photo_icon
            AddItemCell(imageRes = icon, text = "AddPhoto".getLocalized()) {
                // The lock is read again at click time, so a locked state never launches the
                // picker.
                if (state.isPersonalPhotoLocked) {
                    state.listener.subscriptionRequiredForAddingPhoto()
                } else getContent.launch("image/*")
            }
        },
        onDelete = state::itemDeleteClick
    )
}
