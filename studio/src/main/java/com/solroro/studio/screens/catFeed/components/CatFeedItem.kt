/*
 * Renders one entry of a category feed in Compose, picking its layout from the item's type and
 * then its UI element's type. CatFeedItem dispatches title items to a text heading, and full-card
 * images and videos to a TransitionButton built by FeedItemButton. Strips, slideshows and featured
 * cards go to their own composables. Callbacks are passed straight to the chosen child, so clicks,
 * dismissal, bookmarking and bitmap loading are left to the caller. The visible state flows down
 * to the video card to drive playback and the poster.
 */
package com.solroro.studio.screens.catFeed.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.ExoPlayerNativeView
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.TransitionButton
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.UIElementDomainModel
import com.solroro.studio.models.domain.UIElementType
import com.solroro.studio.screens.catFeed.components.catFeedStrip.CatFeedStrip
import com.solroro.studio.screens.catFeed.components.featuredCard.FeaturedCard
import com.solroro.studio.theme.localColors
import com.solroro.studio.theme.localTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.localized

@Composable
fun CatFeedItem(
    enabled: Boolean,
    action: () -> Unit,
    onStripItemClick: (CatFeedItemNavigateModel) -> Unit,
    onStripMoreClick: (String) -> Unit,
    onDismiss: () -> Unit,
    feedItem: CatFeedItemDomainModel,
    onItemLoaded: (Bitmap?) -> Unit,
    onBookMarkClick: () -> Unit,
    isBookmarked: Boolean,
    visible: State<Boolean>
) {
    // The item type is checked before the element type, so a Title entry always renders as a
    // heading whatever its uiElement holds, and the early return skips the dispatch below.
    if (feedItem.type == CatFeedItemDomainModel.ItemType.Title) {
        TitleItem(feedItem)
        return
    }

    // Element types without a branch here render nothing.
    when (feedItem.uiElement.type) {
        UIElementType.FullCardImage, UIElementType.FullCardVideo -> {
            FeedItemButton(
                enabled = enabled,
                action = action,
                onDismiss = onDismiss,
                visible = visible,
                uiElement = feedItem.uiElement
            )
        }

        // isBookmarked reaches the strip as its highlighted flag, and the strip and slideshow
        // share onStripItemClick.
        UIElementType.Strip -> CatFeedStrip(
            onItemClick = onStripItemClick,
            onMoreClick = onStripMoreClick,
            highlighted = isBookmarked,
            feedItem = feedItem
        )
        UIElementType.Slideshow -> CatFeedSlideShow(
            onItemClick = onStripItemClick,
            feedItem = feedItem,
        )
        UIElementType.FeaturedCard -> {
            // A featured card on any item type other than ExperiencesList renders nothing.
            if (feedItem.type == CatFeedItemDomainModel.ItemType.ExperiencesList) FeaturedCard(
                feedItem = feedItem,
                onItemLoaded = onItemLoaded,
                onBookMarkClick = onBookMarkClick,
            )
        }
        else -> {}
    }
}

@Composable
fun TitleItem(feedItem: CatFeedItemDomainModel) {
    // The heading shows the item's name with fixed side and top padding.
    UI.TextView(
        feedItem.name,
        modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp),
        style = AppTextStyle.h7,
        color = AppColor.foreground1,
    )
}

@Composable
fun FeedItemButton(
    enabled: Boolean,
    action: () -> Unit,
    onDismiss: () -> Unit,
    visible: State<Boolean>,
    uiElement: UIElementDomainModel
) {
    // The card is chosen again by element type inside the button, and enabled governs whether
    // action can fire.
    TransitionButton(
        action,
        modifier = Modifier.padding(horizontal = 16.dp),
        shape = RoundedCornerShape(10.dp),
        enabled = enabled,
    ) {
        // Only the two full-card types give content, and CatFeedItem only calls this for those two
        // types.
        when (uiElement.type) {
            UIElementType.FullCardImage -> FullCardImage(onDismiss, uiElement)
            UIElementType.FullCardVideo -> FullCardVideo(onDismiss, visible, uiElement)
            else -> {}
        }
    }
}

@Composable
private fun FullCardVideo(
    onDismiss: () -> Unit,
    visible: State<Boolean>,
    uiElement: UIElementDomainModel
) {
    // isStarted is remembered across recompositions and becomes true once the player reports the
    // video prepared. Nothing here sets it back, so after that only visible decides whether the
    // poster shows.
    val isStarted = remember {
        mutableStateOf(false)
    }

    Box {
        // A null url falls back to Uri.EMPTY so the player always gets a uri, and playback follows
        // the visible state.
        ExoPlayerNativeView(
            uri = uiElement.url ?: Uri.EMPTY,
            repeatMode = 1,
            isPlaying = visible,
            onVideoPrepared = { _, _ ->
                isStarted.value = true
            },
        )
        // The poster stays until the video is visible and has started
        if (!(visible.value && isStarted.value)) {
            // Example: visible true but not yet prepared still shows the poster. Once prepared,
            // visible false brings the poster back over the player, and visible true hides it.
            ImageView(
                uri = uiElement.poster, modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(uiElement.aspectRatio),
            )
        }
        // The dismiss label shows only when the element allows it, aligned to the top-end corner
        // over the media. A tap on its padded box calls onDismiss without a ripple.
        if (uiElement.allowDismiss) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .noRippleClickable { onDismiss() }) {
                Box(
                    Modifier
                        .padding(horizontal = 10.dp, vertical = 12.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(localColors.current.catFeedHideButtonBackground)
                ) {
                    // The label is looked up by its localization key, not shown literally.
                    Text(
                        text = "CategoryFeedDismissCard".localized,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = localColors.current.catFeedHideButtonText,
                        style = localTypography.current.openSansSemiBold_13.composeStyle
                    )
                }
            }
        }
    }
}

@Composable
private fun FullCardImage(
    onDismiss: () -> Unit,
    uiElement: UIElementDomainModel
) {
    Box {
        // Image cards show url directly at full width, with height set by the element's aspect
        // ratio.
        ImageView(
            uri = uiElement.url, modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(uiElement.aspectRatio),
        )
        // This dismiss overlay matches the video card's, so a change to one likely belongs in
        // both.
        if (uiElement.allowDismiss) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .noRippleClickable { onDismiss() }) {
                Box(
                    Modifier
                        .padding(horizontal = 10.dp, vertical = 12.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(localColors.current.catFeedHideButtonBackground)
                ) {
                    Text(
                        text = "CategoryFeedDismissCard".localized,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = localColors.current.catFeedHideButtonText,
                        style = localTypography.current.openSansSemiBold_13.composeStyle
                    )
                }
            }
        }
    }
}
