package com.solroro.studio.components.artworkSelectorView

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

import com.solroro.studio.R
import com.solroro.studio.utils.getLocalized

@Composable
fun PersonalPhotoArtworks(state: ArtworkSelectorState) {

    // A cancelled picker returns a null uri and does nothing; only a chosen image opens the
    // cropper.
    val getContent = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) state.listener.showImageCropper(uri)
    }

    // Reads the Photo slot of the per-type lists; unlike the gallery grid, photos can be deleted.
    ArtworkImagesGrid(
        list = state.items[ArtworkType.Photo.index],
        listState = state.listsStates[ArtworkType.Photo.index],
        additionalContentBottomPadding = state.additionalContentBottomPadding,
        selectItem = state::selectItem,
        deselectItem = state::deselectClick,
        additionalContentHeader = {
            val icon = if (state.isPersonalPhotoLocked) R.drawable.artwork_lock_icon_gray
            else R.drawable.artwork_add_photo_icon
            AddItemCell(imageIcon = icon, text = "AddPhoto".getLocalized()) {
                // When locked, the add cell asks for a subscription and never opens the picker.
                if (state.isPersonalPhotoLocked) {
                    state.listener.subscriptionRequiredForAddingPhoto()
                } else getContent.launch("image/*")
            }
        },
        deleteItem = state::itemDeleteClick
    )
}
