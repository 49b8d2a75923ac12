package com.solroro.studio.components.artworkSelectorView

import androidx.compose.runtime.Composable
import com.solroro.studio.R
import com.solroro.studio.utils.getLocalized

@Composable
fun TextArtworks(state: ArtworkSelectorState) {
    // Index 2 selects the text tab; items and listsStates must stay aligned so this grid's content
    // and scroll state match.
    val listState0 = state.items[2]
    val listState1 = state.listsStates[2]
    val BottomContentPadding = state.additionalContentBottomPadding

    ArtworkImagesGrid(
        listState0,
        listState1,
        BottomContentPadding,
        { state.selectItem(it) },
        { state.deselectClick(it) },
        {
            // Shows the lock icon when personal photos are locked, but the click still opens the
            // text editor.
            AddItemCell(
                if (state.isPersonalPhotoLocked) R.drawable.artwork_lock_icon_gray else R.drawable.artwork_add_text_icon,
                getLocalized("AddText"),
            ) {
                state.showTextEditorForSavedItem()
            }
        },
        { state.itemDeleteClick(it) }
    )
}
