/*
 * Renders one tile in a tools list: a square image loaded asynchronously from a Uri, with a
 * caption below, inside a transition button that runs the given action. The image card and caption
 * are passed as slot lambdas to ImageAndSubtitleTransitionButton. A localized badge is drawn over
 * the image's top-left corner, but only for optional items and only after the image has loaded.
 */
package com.solroro.studio.screens.expTools.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import com.solroro.studio.components.ImageAndSubtitleTransitionButton
import com.solroro.studio.components.ImageView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

/**
 * The optional flag only controls the badge and defaults to false.
 */
@Composable
fun ExpToolsItemView(
    action: () -> Unit,
    pictureUrl: Uri,
    title: String,
    optional: Boolean = false,
) {
    ImageAndSubtitleTransitionButton(
        action = action,
        imageShape = imageShape,
        imageCard = { ImageCard(pictureUrl, optional) },
        subtitle = { Subtitle(title) }
    )
}

@Composable
private fun Subtitle(title: String) {
    UI.TextView(
        title,
        modifier = Modifier.padding(horizontal = 5.dp),
        style = AppTextStyle.body1,
        color = AppColor.midtone1,
    )
}

@Composable
private fun ImageCard(pictureUrl: Uri, optional: Boolean) {
    // fillMaxWidth with aspectRatio(1f) makes the card square, and matchParentSize fills the image
    // into that box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
    ) {
        val painter = rememberAsyncImagePainter(pictureUrl, contentScale = ContentScale.Crop)
        ImageView(
            painter,
            modifier = Modifier.matchParentSize().clip(imageShape)
        )

        // While loading or after an error, no badge is shown; painter.state is read during
        // composition, so the badge appears once loading succeeds.
        if (painter.state is AsyncImagePainter.State.Success) {
            if (optional) OptionalBadge(Modifier.align(Alignment.TopStart))
        }
    }
}

@Composable
private fun OptionalBadge(modifier: Modifier) {
    // Padding before the background pushes the badge 14dp down outside the coloured area, while
    // the later padding is inner spacing; rounding only the end corners keeps the badge flush with
    // the image's left edge.
    UI.TextView(
        text = "ExpToolsOptionalBadge".localized,
        modifier = modifier
            .padding(top = 14.dp)
            .background(
                color = AppColor.accent3,
                shape = RoundedCornerShape(
                    topEnd = 5.dp,
                    bottomEnd = 5.dp,
                )
            )
            .padding(top = 4.dp, bottom = 5.dp)
            .padding(horizontal = 8.dp),
        style = AppTextStyle.body1,
        color = AppColor.foreground1,
    )
}

/**
 * Used by both the button and the image clip, so their corners match.
 */
private val imageShape = RoundedCornerShape(10.dp)
