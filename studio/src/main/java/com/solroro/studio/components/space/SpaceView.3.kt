/*
 * Builds parts of the space feed screen: a labeled icon column for post-selector buttons, and a
 * private feed that shows posts in a lazy column with an optional placeholder post composed on
 * top. The list items and the placeholder share one pinch-to-zoom controller, whose overlay is
 * placed using the feed's top Y, measured on first layout.
 */
package com.solroro.studio.components.space

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.solroro.studio.components.pinchToZoomImage.pinchToZoomOverlayView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI

/**
 * Stacks the icon above its centered label with a 4dp gap; the image has no content description,
 * so only the label is announced.
 */
@Composable
fun AddPostSelectorButtonContent(text: String, imageRes: Int, modifier: Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(id = imageRes), contentDescription = null)
        Spacer(modifier = Modifier.height(4.dp))
        UI.TextView(text, style = AppTextStyle.body3, color = AppColor.contrastForeground1)
    }
}

@Composable
private fun SpaceFeed(
    state: SpaceUIState,
    values: PaddingValues
) {
    val context: Context = LocalContext.current
    // -1f marks "not measured yet", so the overlay receives -1f until the first layout reports a
    // real root Y.
    var placeholderTopY by remember { mutableFloatStateOf(-1f) }
    // One controller serves every list item and the placeholder, so they all share this single
    // overlay, which is given a zIndex of 100f.
    val pinchToZoomController = pinchToZoomOverlayView(placeholderTopY, Modifier.zIndex(100f))

    LazyColumn(
        // Records the feed's top position in the root once, on first layout
        modifier = Modifier.onGloballyPositioned { layoutCoordinates ->
            if (placeholderTopY == -1f) {
                placeholderTopY = layoutCoordinates.positionInRoot().y
            }
        },
        state = state.listState,
        contentPadding = values,
    ) {
        // Keys are list positions, not post identities, so inserting a post at index 0 shifts
        // every key and items rebind by position.
        itemsIndexed(items = state.items, key = { index, _ -> index }) { _, post ->
            SpaceFeedItem(
                post,
                false,
                false,
                {},
                false,
                {},
                false,
                pinchToZoomController,
                {},
                {},
                false,
                false,
                state.listState,
                modifier = Modifier
            )
        }
    }

    // Composed after the list, the placeholder draws over it and reuses the list's content
    // padding; unlike list items, it passes true as its third argument.
    if (state.showPlaceholder.value) {
        SpaceFeedItem(
            state.placeholderPost,
            false,
            true,
            {},
            false,
            {},
            false,
            pinchToZoomController,
            {},
            {},
            false,
            false,
            state.listState,
            modifier = Modifier.padding(values)
        )
    }
}
