/*
 * Renders one experience feed card as a button: a thumbnail with gradient overlays and badges,
 * above a subtitle showing the item name. ExpFeedItemButton hands ImageCard and Subtitle as
 * lambdas to ImageAndSubtitleTransitionButton. ImageCard draws the image through ImageView and,
 * inside its content lambda, adds ThumbnailGradient and then ThumbnailInfoView, so the badges and
 * labels draw on top of the gradients. The showPaid flag is passed down everywhere and is always
 * combined with item.isPaid, so the crown and its spacing appear only when both are true.
 */
package com.solroro.studio.screens.expFeed.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.ImageAndSubtitleTransitionButton
import com.solroro.studio.components.ImageView
import com.solroro.studio.screens.expFeed.ExpFeedUIState
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.DateTimeUtils
import com.solroro.studio.utils.localized

@Composable
fun ExpFeedItemButton(action: () -> Unit, uiState: ExpFeedUIState.ItemUIState, showPaid: Boolean) {
    // The button's imageShape uses the same thumbnailCornerRadius as the clip in ImageCard, so the
    // button shape and the clipped image corners line up.
    ImageAndSubtitleTransitionButton(
        action = action,
        imageShape = RoundedCornerShape(uiState.thumbnailCornerRadius),
        imageCard = { ImageCard(uiState, showPaid) },
        subtitle = { Subtitle(uiState) })
}

@Composable
private fun ImageCard(state: ExpFeedUIState.ItemUIState, showPaid: Boolean) {
    // The clip uses the same radius as the button's imageShape, and the aspect ratio from the
    // state sets the thumbnail height from its full width.
    val thumbnailMod = Modifier
        .aspectRatio(state.thumbnailAspectRatio)
        .clip(RoundedCornerShape(state.thumbnailCornerRadius))
        .fillMaxWidth()

    ImageView(
        uri = state.item.thumbnail,
        modifier = thumbnailMod
    ) {
        // Calling order sets stacking: the gradient comes first, so the crown, labels and duration
        // drawn by ThumbnailInfoView sit above it.
        ThumbnailGradient(state, showPaid)

        ThumbnailInfoView(state, showPaid)
    }
}

@Composable
private fun BoxScope.ThumbnailInfoView(state: ExpFeedUIState.ItemUIState, showPaid: Boolean) {
    // Texts below that set no color of their own, such as the publish date, live label and
    // duration, take foreground1 from this provider.
    CompositionLocalProvider(
        LocalContentColor provides AppColor.foreground1,
    ) {
        val item = state.item
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The crown needs both flags; a paid item with showPaid false shows no crown and is
            // laid out like a free one.
            if (item.isPaid && showPaid) {
                UI.Spacer(this, width = 10.dp)

                Image(
                    painter = painterResource(id = R.drawable.ic_crown),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 11.dp)
                        .width(22.dp)
                        .height(18.dp)
                )
            }

            if (item.isNew) {
                // Spacing depends on whether the crown precedes the label. With the crown: 10dp,
                // 22dp crown, 9dp gap, label top padding 11dp, matching the crown's. Without it:
                // 13dp gap and 9dp top padding.
                UI.Spacer(this, width = if (item.isPaid && showPaid) 9.dp else 13.dp)

                UI.TextView(
                    text = "ExperienceNewLabel".localized,
                    modifier = Modifier
                        .padding(top = if (item.isPaid && showPaid) 11.dp else 9.dp),
                    style = AppTextStyle.body6,
                    color = AppColor.foreground1
                )
            }
        }

        // This bottom row is aligned to the bottom of the thumbnail box, and the weighted Spacer
        // pushes its content to the end edge.
        Row(
            modifier = Modifier
                .padding(state.infoOverlayPadding)
                .align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(
                Modifier
                    .weight(1f)
            )

            // Live items show the publish date over a localized local-time label, both aligned to
            // the end; other items show their duration, converted from seconds.
            if (item.isLive) {
                Column(
                    modifier = Modifier
                        .padding(end = 3.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = item.publishDateString,
                        textAlign = TextAlign.End,
                        style = LocalTypography.current.oswaldSemiBold_19_spacing_32_lineHeight_24.composeStyle
                    )

                    Text(
                        text = "ExperienceCardLiveLocalTime".localized,
                        textAlign = TextAlign.End,
                        style = LocalTypography.current.oswaldMedium_13_spacing_46_lineHeight_26.composeStyle
                    )
                }
            } else {
                Text(
                    text = DateTimeUtils.convertSecondsToTimeString(item.duration),
                    style = LocalTypography.current.openSansMedium_11.composeStyle
                )
            }
        }
    }
}

@Composable
private fun ThumbnailGradient(state: ExpFeedUIState.ItemUIState, showPaid: Boolean) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Here && binds tighter than ||, so the check reads ((paid and showPaid) or new) and not
        // live. For example, a new live item gets no top-left gradient, even though its new label
        // is still drawn.
        if ((state.item.isPaid && showPaid || state.item.isNew) && !state.item.isLive) {
            Image(
                painter = painterResource(id = R.drawable.top_left_gradient),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }

        // The weighted spacer takes the column height left between the two images, pushing the
        // bottom gradient down.
        Spacer(Modifier.weight(1f))

        // Live items use the live gradient at 0.8 alpha; all others use the other gradient at full
        // opacity.
        Image(
            painter = painterResource(
                id = if (state.item.isLive) R.drawable.bottom_right_gradient_live else R.drawable.bottom_right_gradient_30,
            ),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (state.item.isLive) 0.8f else 1f),
            contentScale = ContentScale.FillWidth,
        )
    }
}

@Composable
private fun Subtitle(state: ExpFeedUIState.ItemUIState) {
    // Both Texts share this style, so the placeholder's line height matches the name's.
    ProvideTextStyle(value = LocalTypography.current.openSansMedium_14_lineHeight_20.composeStyle) {
        // The placeholder holds nameLinesLimit - 1 newlines, which makes it nameLinesLimit lines
        // tall; with a limit of 2, one "\n" gives two lines. The box therefore keeps the same
        // height however short the name is. nameLinesLimit must be at least 1, because repeat
        // throws on a negative count.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .padding(horizontal = 5.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // padding for limit lines
            Text(
                text = "\n".repeat(state.nameLinesLimit - 1)
            )

            // actual content
            Text(
                text = state.item.name,
                modifier = Modifier.align(Alignment.TopStart),
                color = LocalColors.current.expFeedItemNameColor,
                textAlign = TextAlign.Start,
                maxLines = state.nameLinesLimit
            )
        }

    }
}
