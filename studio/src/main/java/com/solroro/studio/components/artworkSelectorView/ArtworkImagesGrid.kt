/*
 * Renders artwork items as a two-column thumbnail grid, with a centered placeholder image when the
 * list is empty. ArtworkImagesGrid turns each ArtworkGridItem into an ArtworkItemView and passes
 * the grid index back through itemClick, deselectClick and onDelete. An item's layers button calls
 * that item's own selectNextLayer, so layer cycling never goes through the caller. ArtworkItemView
 * draws the thumbnail and, when selected, a frame, a check mark and ArtworkItemButton overlays.
 * The check mark enters with elasticOutAnimationSpec.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solroro.studio.R
import com.solroro.studio.components.videoView.controlsAppearAnimationSpec
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import kotlin.math.pow
import kotlin.math.sin

// Elastic ease-out: a decaying sine oscillation that settles at 1.
val elasticOutAnimationSpec: TweenSpec<Float> =
    tween<Float>(durationMillis = 1400, easing = { x ->
        when (x) {
            // The endpoints are pinned because the formula at x = 1 gives 1 + 2^-10 * sin(π/6) ≈
            // 1.00049 rather than exactly 1; at x = 0 it already yields 0.
            0f -> 0f
            1f -> 1f
            else -> (2.0.pow(x * -10.0) * sin((x * 10 - 0.75) * ((2 * Math.PI) / 3)) + 1).toFloat()
        }
    })


/**
 * When header is non-null it is composed in slot 0 in place of images[0]; every other slot shows
 * images[index], and all callbacks receive that same grid index.
 */
@Composable
fun ArtworkImagesGrid(
    images: List<ArtworkGridItem>,
    listState: LazyGridState,
    bottomInset: Dp,
    itemClick: (Int) -> Unit,
    deselectClick: (Int) -> Unit,
    header: @Composable (() -> Unit)? = null,
    onDelete: ((Int) -> Unit)? = null,
) {

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        // The bottom padding adds bottomInset to the fixed 13.5dp so the last row can scroll clear
        // of the inset region.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = 12.5.dp,
                top = 0.dp,
                end = 12.5.dp,
                bottom = 13.5.dp + bottomInset
            ),
        ) {

            items(images.size) {
                if (it == 0 && header != null) {
                    header()
                } else {
                    val image = images[it]
                    // Only Gallery items get a title; ArtworkItemView also shows the text only for
                    // Gallery, so the empty string for other types is never drawn.
                    val title =
                        if (image.artworkImage.type == ArtworkType.Gallery) image.artworkImage.displayName else ""
                    // hasLayers needs more than one trace layer, so a single-layer item gets no
                    // layers button.
                    ArtworkItemView(
                        image = image.getSelectedLayer(),
                        updated = image.artworkImage.lastUpdated,
                        selected = image.selected.value,
                        hasLayers = image.artworkImage.traceLayers.size > 1,
                        type = image.artworkImage.type,
                        title = title,
                        background = image.background,
                        onClick = { itemClick(it) },
                        onDeselect = { deselectClick(it) },
                        onDelete = { onDelete?.invoke(it) },
                        onLayers = { image.selectNextLayer() }
                    )
                }
            }
        }

        // Drawn inside the same Box as the grid, so the placeholder appears over the empty grid
        // rather than replacing it.
        if (images.count() < 1) {

            // Shifts the vertically centered placeholder up by half of tabBarHeight.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = -tabBarHeight / 2),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Image(
                    painter = painterResource(R.drawable.no_gallery_images),
                    contentDescription = null,
                    modifier = Modifier
                        .width(195.dp)
                        .height(76.dp)
                )

            }

        }
    }

}


/**
 * Shows one thumbnail cell; selected controls the frame, the check mark and all overlay buttons,
 * while a tap anywhere on the cell calls onClick.
 */
@Composable
fun ArtworkItemView(
    image: String,
    updated: Long,
    selected: Boolean,
    hasLayers: Boolean,
    type: ArtworkType,
    title: String = "",
    background: Color = Color.White,
    onClick: () -> Unit,
    onDeselect: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onLayers: (() -> Unit)? = null
) {

    Box(
        modifier = Modifier
            .padding(2.dp)
            .noRippleClickable { onClick() }
    ) {

        Column {

            // The selection border sits on the outer box and the 4.5dp padding comes after it, so
            // the frame is drawn around the clipped image with a gap rather than over it.
            Box(
                modifier = Modifier
                    .then(
                        if (selected) Modifier.border(
                            1.5.dp,
                            LocalColors.current.artworkItemFrameSelected,
                            RoundedCornerShape(10.dp)
                        ) else Modifier
                    )
                    .padding(4.5.dp)
            ) {

                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(background)
                ) {

                    // Appending the lastUpdated value (e.g. "$image?update=42") makes the model
                    // string change whenever the timestamp changes, so Coil treats it as a new
                    // request instead of reusing the result for the old string.
                    AsyncImage(
                        model = "$image?update=$updated",
                        contentDescription = null,
                        modifier = Modifier
                            .padding(0.5.dp)
                            .fillMaxSize()
                            .clip(RoundedCornerShape(10.dp))
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )

                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                    ) {

                        // On enter the mark scales up from 0 with the elastic overshoot; on exit
                        // it fades with controlsAppearAnimationSpec.
                        androidx.compose.animation.AnimatedVisibility(
                            visible = selected,
                            enter = scaleIn(initialScale = 0f, animationSpec = elasticOutAnimationSpec),
                            exit = fadeOut(animationSpec = controlsAppearAnimationSpec)
                        ) {

                            Image(
                                painter = painterResource(R.drawable.artwork_item_select_mark),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(44.dp)
                                    .noRippleClickable {
                                        // The check mark has its own click handler, separate from
                                        // the cell's onClick.
                                        onDeselect()
                                    },
                                contentScale = ContentScale.Inside
                            )
                        }
                    }

                    if (selected) {

                        // Delete is offered only for Text and Photo items; if onDelete is null,
                        // ArtworkItemButton's null-safe invoke makes the tap a no-op.
                        if (type == ArtworkType.Text || type == ArtworkType.Photo) {
                            ArtworkItemButton(
                                Modifier.align(Alignment.TopStart),
                                R.drawable.artwork_item_btn_delete,
                                onDelete
                            )
                        }

                        if (hasLayers) {
                            ArtworkItemButton(
                                Modifier.align(Alignment.BottomStart),
                                R.drawable.artwork_item_btn_layers
                            ) {
                                onLayers?.invoke()
                            }
                        }

                        // The zoom button calls the same onClick as tapping the cell.
                        ArtworkItemButton(
                            Modifier.align(Alignment.BottomEnd),
                            R.drawable.artwork_item_btn_zoom,
                            onClick
                        )

                    }
                }
            }

            // The title is placed below the square image, outside the selection frame.
            if (type == ArtworkType.Gallery) {
                Text(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 3.dp),
                    color = AppTheme.colors.artworkImageTitle,
                    style = AppTheme.typography.openSansRegular_13.composeStyle,
                    text = title
                )
            }
        }
    }
}


/**
 * Gives a 44dp touch target; the 8dp inner padding leaves a 28dp area with the icon centered in
 * it, and a null onClick makes the button inert.
 */
@Composable
fun ArtworkItemButton(
    modifier: Modifier,
    icon: Int,
    onClick: (() -> Unit)? = null
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .noRippleClickable {
                onClick?.invoke()
            }
            .padding(8.dp)
    ) {

        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}
