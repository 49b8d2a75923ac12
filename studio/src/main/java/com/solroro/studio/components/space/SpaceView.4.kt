/*
 * Renders one media item of a space post inside the caller's box, choosing a view by the item's
 * type. Images sit in a full-width square inside a pinch-to-zoom wrapper driven by the shared
 * controller. Videos play in an embedded player in a square frame, with the poster image drawn
 * over it. The caller's isPlay flag starts and stops the player, while local state hides the
 * poster.
 */
package com.solroro.studio.components.space

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape

import com.solroro.studio.components.ExoPlayerEmbeddedView
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.pinchToZoomImage.PinchToZoomController
import com.solroro.studio.components.pinchToZoomImage.PinchToZoomView
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel.SpaceMediaItemType
import com.solroro.studio.ui.AppColor

@Composable fun SpaceMediaItem(
    item: SpacePostDomainModel.SpaceMediaItem?,
    pinchToZoomController: PinchToZoomController,
    isPlay: Boolean,
    modifier: Modifier
) {
    Box(modifier = modifier) {
        // A null item still emits the outer box, so the slot keeps its modifier size but shows
        // nothing.
        if (item != null) {
            // Types other than Image and Video render nothing.
            when (item.type) {
                SpaceMediaItemType.Image -> SpaceMediaItemImage(item, pinchToZoomController)
                SpaceMediaItemType.Video -> SpaceMediaItemVideo(item, isPlay)
                else -> {}
            }
        }
    }
}

@Composable fun SpaceMediaItemImage(
    item: SpacePostDomainModel.SpaceMediaItem,
    pinchToZoomController: PinchToZoomController
) {
    // Full width with an aspect ratio of 1 gives a square, e.g. 360 wide makes 360 tall.
    PinchToZoomView(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        img = true,
        pinchToZoomController = pinchToZoomController
    ) {
        ImageView(
            item.url,
            Modifier.fillMaxSize(),
            placeholderBackgroundColor = AppColor.background1,
            isOverlay = isOverlay
        )
    }
}

@Composable fun SpaceMediaItemVideo(
    item: SpacePostDomainModel.SpaceMediaItem?,
    isPlay: Boolean
) {
    // This state starts false and only the onPlay callback sets it, to true. It is never reset
    // here, so the poster stays hidden after the first playback even if isPlay later turns false.
    var isPlaying by remember { mutableStateOf(false) }

    // Clipping to a rectangle keeps the player surface within the square bounds.
    Box(modifier = Modifier.aspectRatio(1f).clip(RectangleShape)) {
        ExoPlayerEmbeddedView(
            url = item?.url,
            isPlay = isPlay,
            onPlay = { _, _ -> isPlaying = true }
        )

        // The poster covers the player until the player reports playback.
        if (!isPlaying) {
            ImageView(
                item?.poster,
                Modifier.fillMaxSize()
            )
        }
    }
}
