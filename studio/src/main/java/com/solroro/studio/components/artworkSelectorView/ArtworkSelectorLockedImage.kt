package com.solroro.studio.components.artworkSelectorView

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.solroro.studio.R

/** Title image of the members-only dialogs: the add icon of the locked artwork type, with a lock. */
@Composable
fun ArtworkSelectorLockedImage(type: ArtworkType) {
    Box {
        Image(
            painterResource(if (type == ArtworkType.Text) R.drawable.artwork_add_text_icon else R.drawable.artwork_add_photo_icon),
            contentDescription = null,
        )
        Image(
            painterResource(R.drawable.artwork_lock_icon_gray),
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}
