/*
 * Renders one post as a Compose column with three parts. At the top is the author header. Below it
 * is a tappable body holding the first media item, an optional visit overlay, the message and a
 * comment summary. Fixed spacing closes the item. Every user action goes out through callbacks,
 * most of them given the post itself, so the only state kept here is the remembered interaction
 * source behind the body's click handling.
 */
package com.solroro.studio.components.space

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.pinchToZoomImage.PinchToZoomController
import com.solroro.studio.components.space.spaceAuthor.SpaceAuthorView
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

// One post in the space feed: author row, media area, message and comment line.
@Composable
fun SpaceFeedItem(
    feedItem: SpacePostDomainModel,
    showMedia: Boolean,
    isFooterVisible: Boolean,
    onCommentsButtonClick: (SpacePostDomainModel) -> Unit,
    showAuthorAvatar: Boolean,
    onPostDeleteButtonClick: (SpacePostDomainModel) -> Unit,
    showCommentsWhenEmpty: Boolean,
    pinchToZoomController: PinchToZoomController,
    onVisitExperienceClick: () -> Unit,
    onAuthorClick: (String) -> Unit,
    showVisitExperience: Boolean,
    showCreatedAt: Boolean,
    listState: LazyListState,
    onDetailsClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The whole body column uses this modifier, so a tap on the media, the message or the comment
    // line calls onCommentsButtonClick with this post. Setting indication to null removes the
    // ripple. Because the modifier is composed, remember keeps one MutableInteractionSource per
    // use site across recompositions.
    val noRippleClick = Modifier.composed {
        clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onCommentsButtonClick(feedItem) }
        )
    }
    Column(
        modifier = modifier
    ) {
        // The header sits outside noRippleClick, so taps on the author or the delete button do not
        // also open comments. Passing null for createdAt when showCreatedAt is false hides the
        // timestamp, and isPlaceholder is forwarded as isDeleted.
        SpaceAuthorView(
            authorId = feedItem.spaceAuthorId,
            showAvatar = showAuthorAvatar,
            onPostDeleteButtonClick = { onPostDeleteButtonClick(feedItem) },
            isDeleted = feedItem.isPlaceholder,
            createdAt = if (showCreatedAt) feedItem.createdAt else null,
            onAuthorClick = onAuthorClick
        )

        Spacer(modifier = Modifier.height(6.dp))
        Column(
            modifier = noRippleClick
        ) {
            // IntrinsicSize.Min makes the box take its content's minimum intrinsic height, so the
            // overlay's BottomCenter alignment lines up with the bottom edge of the media.
            Box(
                modifier = Modifier.height(IntrinsicSize.Min),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the first media item is shown. getOrNull passes null for an empty list
                // instead of throwing.
                SpaceMediaItem(
                    feedItem.mediaItems.getOrNull(0),
                    pinchToZoomController,
                    showMedia,
                    Modifier
                )

                if (showVisitExperience) {
                    VisitExperienceOverlay(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                        onClick = onVisitExperienceClick
                    )
                }
            }
            // The message is skipped only when it is exactly empty, so whitespace-only text still
            // renders. Long text stops at five lines with an ellipsis.
            if (feedItem.message != "") UI.TextView(
                text = feedItem.message,
                modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 22.dp),
                style = AppTextStyle.body2,
                textColor = AppColor.midtone1,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis
            )
            // The comment row appears when the post has comments or when the caller asks for it
            // anyway. For example, a count of 0 with showCommentsWhenEmpty true shows the
            // add-comment prompt without an icon.
            if (feedItem.commentsCount > 0 || showCommentsWhenEmpty) {
                Column {
                    Spacer(modifier = Modifier.height(14.dp))

                    Row(
                        modifier = Modifier.padding(start = 22.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The icon and its 8dp gap appear only when there is at least one comment.
                        if (feedItem.commentsCount > 0) {
                            Image(
                                painter = painterResource(R.drawable.space_comments),
                                contentDescription = null,
                                modifier = Modifier.padding(top = 2.dp),
                                colorFilter = ColorFilter.tint(AppColor.accent3)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        // A count of 1 picks the singular key and 2 or more the plural key, each
                        // localized with the count as its argument. Any count that is not positive
                        // falls through to the add-comment key.
                        UI.TextView(
                            text = if (feedItem.commentsCount > 0) (if (feedItem.commentsCount == 1) "SpaceFeedItemCommentLabel" else "SpaceFeedItemCommentsLabel").localized(feedItem.commentsCount).toString() else "SpaceFeedItemAddComment".localized,
                            style = AppTextStyle.button5,
                            textColor = AppColor.accent3
                        )
                    }
                }
            }
        }
        // The item ends with a fixed 30dp gap, which belongs to the item's own height rather than
        // to the list's spacing.
        Spacer(modifier = Modifier.height(30.dp))
    }
}
