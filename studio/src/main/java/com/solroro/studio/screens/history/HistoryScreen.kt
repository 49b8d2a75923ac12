/*
 * Renders the viewing-history screen from the state holder returned by getHistoryUIState. Inside
 * BaseScreen it emits, in order, a padded LazyColumn of HistoryItemView rows, an empty-state
 * placeholder, a centered title, a fading background strip, the toolbar and a sort switch. Each
 * row reports clicks to the state's listener by list index, so those indices follow the order of
 * uiState.items. AnimatedButton wraps the bookmark icon. It calls its handler and then plays a
 * short shrink-and-restore scale.
 */
package com.solroro.studio.screens.history

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.SortSwitch
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.DateTimeUtils
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import kotlinx.coroutines.launch

@Composable
fun HistoryScreen() {
    val uiState = getHistoryUIState()

    BaseScreen(
        config = null,
        backgroundColor = AppColor.backgroundMain,
        backgroundImageRes = R.drawable.app_background_b,
        imageAlpha = uiState.backgroundImageAlpha,
        showBackgroundImage = true,
    ) {
        // The top padding is 108dp plus the status bar height, so the first item starts below the
        // title and toolbar area. The bottom padding adds the navigation bar height to 20dp, so
        // the last item can scroll clear of that bar.
        LazyColumn(
            state = uiState.listState,
            contentPadding = PaddingValues(
                start = 20.dp,
                top = 108.dp + UI.statusBarHeight,
                end = 20.dp,
                bottom = 20.dp + UI.navBarHeight
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The item argument is ignored and the holder is read again by index. Each callback
            // captures that index, so listener methods receive a position in uiState.items, not
            // the holder itself.
            itemsIndexed(uiState.items) { index, _ ->
                HistoryItemView(
                    itemHolder = uiState.items[index],
                    onClick = { uiState.listener.onItemClick(index) },
                    onBookmarkButtonClick = { uiState.listener.onBookmarkClick(index) },
                    onAvatarClick = { uiState.listener.onInstructorClick(index) },
                )
            }
        }

        // The placeholder appears only when the list is empty. The sort switch below uses the
        // opposite check, so the two are never shown together.
        if (uiState.items.isEmpty()) {
            EmptyHistory()
        }

        Box(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(toolbarHeight),
            contentAlignment = Alignment.TopStart
        ) {
            UI.TextView(
                "HistoryScreenTitle".localized,
                modifier = Modifier.align(Alignment.Center),
                style = AppTextStyle.subtitle4,
                color = AppColor.foreground1
            )
        }

        // This strip covers the status bar plus the toolbar height. Its opacity comes from
        // topRectangleAlpha, so the state holder decides how visible it is.
        Box(
            modifier = Modifier
                .alpha(uiState.topRectangleAlpha)
                .background(color = AppColor.background4)
                .fillMaxWidth()
                .height(toolbarHeight + UI.statusBarHeight)
        )

        ToolbarView(
            config = uiState.toolbarConfig,
            modifier = Modifier.statusBarsPadding()
        )

        if (uiState.items.isNotEmpty()) {
            // The padding places the switch 1dp below the toolbar and status bar. The offset
            // lambda runs during placement and takes sortSwitchOffset in pixels. A value of 0
            // keeps the padded position, and a negative value moves the switch up.
            SortSwitch(
                onClick = uiState.listener::onSortSwitchCLick,
                isNewestFirst = uiState.isAscSort,
                modifier = Modifier
                    .padding(top = 1.dp + toolbarHeight + UI.statusBarHeight)
                    .offset { IntOffset(0, uiState.sortSwitchOffset) }
            )
        }
    }
}

@Composable
fun EmptyHistory() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The content is centered in the full-size box and then lifted 10dp above the true center.
        Column(
            modifier = Modifier.offset(y = (-10).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painter = painterResource(R.drawable.ic_empty_history), contentDescription = null)
            UI.Spacer(this, height = 20.dp)
            UI.TextView(
                "HistoryPlaceholder".localized,
                style = AppTextStyle.body3,
                color = AppColor.midtone1,
                align = TextAlign.Center
            )
        }
    }
}

/**
 * Each item shows a poster, then a 50dp row with the instructor avatar, the name and visit date,
 * and a bookmark button. The outer column and the text column both call onClick. The avatar box
 * calls onAvatarClick instead.
 */
@Composable
fun HistoryItemView(
    itemHolder: HistoryItemHolder,
    onClick: () -> Unit,
    onBookmarkButtonClick: () -> Unit,
    onAvatarClick: () -> Unit,
) {
    Column(
        modifier = Modifier.noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The width fills the column and the height is width divided by imageAspectRatio. For
        // example, a ratio of 1.5 at 320dp wide gives about 213dp tall. Compose's aspectRatio
        // requires a ratio above zero.
        ImageView(
            uri = Uri.parse(itemHolder.item.posterUrl),
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .aspectRatio(itemHolder.item.imageAspectRatio)
        )
        Row(
            modifier = Modifier.height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 48 by 50dp box gives the 32dp avatar a larger tap area than the image itself.
            Box(
                modifier = Modifier
                    .width(48.dp)
                    .height(50.dp)
                    .noRippleClickable(onAvatarClick),
                contentAlignment = Alignment.TopStart
            ) {
                // The border is drawn around the 32dp circle, and the clip then rounds the loaded
                // avatar image to the same shape.
                ImageView(
                    uri = Uri.parse(itemHolder.item.instructorAvatar),
                    modifier = Modifier
                        .size(32.dp)
                        .border(0.5.dp, Color(0xFFDADADA), CircleShape)
                        .clip(shape = CircleShape)
                        .align(Alignment.Center)
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .noRippleClickable(onClick),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                UI.TextView(
                    text = itemHolder.item.experienceName,
                    modifier = Modifier.offset(y = 3.dp),
                    style = AppTextStyle.body7,
                    color = AppColor.foreground1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // The short date string from updatedTime is passed as the argument to the
                // localized "HistoryVisitedOn" template.
                UI.TextView(
                    text = "HistoryVisitedOn".localized(DateTimeUtils.getShortDateString(itemHolder.item.updatedTime)),
                    modifier = Modifier.offset(y = 1.dp),
                    style = AppTextStyle.body7,
                    color = AppColor.midtone1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // align(Alignment.Top) pins the 44dp button to the top of the 50dp row instead of the
            // row's vertical centering.
            AnimatedButton(onBookmarkButtonClick, Modifier.size(44.dp).align(Alignment.Top)) {
                Image(
                    painter = painterResource(
                        if (itemHolder.isBookmarked.value) {
                            R.drawable.history_screen_bookmark_btn_selected
                        } else {
                            R.drawable.history_screen_bookmark_btn
                        }
                    ),
                    contentDescription = null
                )
            }
        }
    }
}

@Composable
fun AnimatedButton(
    onClick: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Each leg of the press animation takes 100 ms, so a full shrink and restore lasts about 200
    // ms.
    val buttonSwitchAnimationDuration = remember { 100 }
    val coroutineScope = rememberCoroutineScope()
    // The Animatable is remembered so the current scale survives recomposition. The scale modifier
    // reads its value, so each animation frame updates the drawn size.
    val imageScale = remember {
        Animatable(1f)
    }
    Box(
        modifier = modifier
            .scale(imageScale.value)
            .noRippleClickable {
                // The handler runs before the animation starts, so the click's effect is not
                // delayed by the 200 ms of scaling.
                onClick()
                // Each tap launches a new coroutine in the composition's scope. A later animateTo
                // on the same Animatable cancels the running one, so a quick second tap restarts
                // the shrink from the current scale.
                coroutineScope.launch {
                    imageScale.animateTo(
                        targetValue = 0.75f,
                        animationSpec = tween(buttonSwitchAnimationDuration)
                    )
                    // The second animateTo runs only after the shrink to 0.75 finishes, returning
                    // the content to its normal size of 1.
                    imageScale.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(buttonSwitchAnimationDuration)
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        content.invoke()
    }
}
