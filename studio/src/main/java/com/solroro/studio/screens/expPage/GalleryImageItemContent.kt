/*
 * Draws one gallery image cell of a lazy list. The item is found by index, its artwork is shown in
 * a 122 dp square with 8 dp rounded corners, and a tap reports that artwork. The class implements
 * the composable LazyItemScope.(Int) function type, so an instance can be passed where item
 * content of that shape is expected, holding the items list and click callback between calls.
 */
package com.solroro.studio.screens.expPage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.ImageView
import com.solroro.studio.models.domain.GalleryImageDomainModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

private class GalleryImageItemContent(
    private val items: List<GalleryImageDomainModel>,
    private val onCLick: (Any?) -> Unit
): @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws, so the caller must pass a count no larger than
        // items.size.
        val domainModel = items[i]
        Box(
            modifier = Modifier
                .size(122.dp)
                .clip(RoundedCornerShape(8.dp))
                .noRippleClickable { onCLick(domainModel.artwork) },
            contentAlignment = Alignment.TopStart
        ) {
            ImageView(
                model = domainModel.artwork,
                modifier = Modifier.fillMaxSize(),
                containerColor = AppColor.background7,
                tint = AppColor.foreground1,
            )
        }
    }
}
