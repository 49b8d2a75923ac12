/*
 * Draws one tile of a lazy image gallery. It looks up the image by index, shows its artwork URI
 * filling a rounded square, and reports taps by index to the supplied callback.
 */
package com.solroro.studio.screens.expPage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.ImageView
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

internal class GalleryImageItem(
    private val items: List<ArtworkImage>,
    private val onCLick: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws, so the list's item count must match items.size.
        val item = items[index]
        Box(
            modifier = Modifier
                .size(122.dp)
                .clip(RoundedCornerShape(8.dp))
                .then(other = Modifier.noRippleClickable { onCLick(index) })
        ) {
            ImageView(
                source = item.artworkUri,
                modifier = Modifier.fillMaxSize(),
                backgroundColor = AppColor.background7,
                tintColor = AppColor.foreground1,
            )
        }
    }
}
