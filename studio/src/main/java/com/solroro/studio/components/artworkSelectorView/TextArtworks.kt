package com.solroro.studio.components.artworkSelectorView

import androidx.compose.runtime.Composable
import com.solroro.studio.R
import com.solroro.studio.utils.getLocalized

@Composable
fun TextArtworks(state: ArtworkSelectorState) {
    // Reads the Text slot of both per-type lists; items and listsStates must stay aligned so this
    // grid's content and scroll state match.
    ArtworkImagesGrid(
        images = state.items[ArtworkType.Text.index],
        listState = state.listsStates[ArtworkType.Text.index],
        bottomInset = state.additionalContentBottomPadding,
        itemClick = { state.selectItem(it) },
        deselectClick = { state.deselectClick(it) },
        header = {
            // Shows the lock icon when personal photos are locked, but the click still opens the
            // text editor.
            AddItemCell(
                if (state.isPersonalPhotoLocked) R.drawable.artwork_lock_icon_gray else R.drawable.artwork_add_text_icon,
                getLocalized("AddText"),
            ) {
                state.showTextEditorForSavedItem()
            }
        },
        onDelete = { state.itemDeleteClick(it) }
    )
}
