/*
 * Shows a full-screen music picker over a dimmed backdrop, with a list of tracks that slides up
 * into view and reports taps back through callbacks. MusicSelectorView holds no selection of its
 * own: the caller passes selectedItemIndex and gets chosen indices through onItemSelected, then
 * recomposes with the new index. MusicListItem draws one row. Tapping empty list space, the bottom
 * button, the toolbar back item or the system back button all call onBackPress.
 */
package com.solroro.studio.screens.timelapses.components.musicSelectorView

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.animateScrollAndCentralizeItem
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.toDp

@Composable
fun MusicSelectorView(
    items: List<MusicFileItem>,
    selectedItemIndex: Int,
    onItemSelected: (Int) -> Unit,
    onBackPress: () -> Unit
) {
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = 0)
    // Starts false and is set true only after the first composition, so AnimatedVisibility sees a
    // change and plays the slide-in instead of showing the list at once.
    var isVisible by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Half-transparent backdrop drawn first, so everything later in this Box is painted over
        // it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.5f)
                .background(AppColor.background3)
        )

        AnimatedVisibility(
            visible = isVisible,
            modifier = Modifier.fillMaxSize(),
            enter = slideInVertically(
                initialOffsetY = { 30.dp.toIntPx() },
            )
        ) {
            // A tap anywhere on the list that no row consumes closes the picker, which is why each
            // row swallows taps on its spacer gaps.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .noRippleClickable { onBackPress() },
                state = listState,
                contentPadding = PaddingValues(
                    start = 45.dp,
                    top = (UI.screenWidth * 0.288f).toDp() - 6.dp,
                    end = 45.dp,
                    bottom = (UI.screenWidth * 0.429f).toDp() + 33.dp - 6.dp
                )
            ) {
                itemsIndexed(items) { index, item ->
                    val itemName = item.name
                    // Exactly one row is highlighted when selectedItemIndex is within range, and
                    // none when it is not, for example -1.
                    val isSelected = selectedItemIndex == index
                    val iconRes = if (item.muteItem) R.drawable.timelapse_editor_music_selector_mute_icon else R.drawable.timelapse_editor_music_selector_note_icon

                    MusicListItem(
                        text = itemName,
                        iconRes = iconRes,
                        isSelected = isSelected,
                        onClick = { onItemSelected(index) }
                    )
                }
            }
            // Keyed on Unit, so this runs once each time the list enters composition. A later
            // change to selectedItemIndex highlights the new row without scrolling to it.
            LaunchedEffect(Unit) {
                listState.animateScrollAndCentralizeItem(selectedItemIndex, coroutineScope)
            }
        }

        // Drawn after the list, so this gradient and the bottom one fade the list's ends rather
        // than sitting behind it.
        Image(
            painter = painterResource(R.drawable.timelapse_editor_music_selector_top_gradient),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(0.85f),
            contentScale = ContentScale.FillWidth
        )

        Image(
            painter = painterResource(R.drawable.timelapse_editor_music_selector_bottom_gradient),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                ,
            contentScale = ContentScale.FillWidth
        )

        // The 104 dp bottom padding is applied after navigationBarsPadding, so the button stays
        // the same distance above the system navigation bar on any device.
        Image(
            painter = painterResource(R.drawable.timelapse_editor_music_btn_selected),
            contentDescription = null,
            modifier = Modifier
                .navigationBarsPadding()
                .padding(bottom = 104.dp)
                .size(44.dp)
                .align(Alignment.BottomCenter)
                .noRippleClickable(onBackPress)
        )


        // Composed last, so the toolbar and its back item sit above the gradients and the list.
        ToolbarView(
            ToolbarConfig(ToolbarConfig.Style.Light, startItem = ToolbarItemConfig.back(onBackPress)),
            modifier = Modifier.statusBarsPadding()
        )

    }

    // Sends the system back gesture to the same onBackPress as the on-screen controls for as long
    // as this view is composed.
    BackHandler { onBackPress() }

    LaunchedEffect(Unit) {
        isVisible = true
    }
}

/**
 * Draws one 58 dp tall entry: a 46 dp pill between two 6 dp tap-absorbing strips. The 23 dp corner
 * radius is half the pill height, so both ends are fully round. Selection switches the pill to
 * accent2 and tints the icon and text with background3; unselected rows keep the icon's own
 * colours and use midtone1 text.
 */
@Composable
fun MusicListItem(
    text: String,
    iconRes: Int,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // swallows taps on the gap between items
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .noRippleClickable { })

        // Only this pill calls onClick, so a tap on the surrounding strips neither selects the row
        // nor reaches the list's close handler.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(23.dp))
                .background(
                    if (isSelected) AppColor.accent2
                    else AppColor.background1
                )
                .height(46.dp)
                .fillMaxWidth()
                .noRippleClickable { onClick() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            with(UI) { Spacer(width = 18.dp) }
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                colorFilter = if (isSelected) ColorFilter.tint(AppColor.background3) else null
            )
            with(UI) { Spacer(width = 10.dp) }
            UI.TextView(
                text = text,
                style = if (isSelected) AppTextStyle.body3 else AppTextStyle.button6,
                color = if (isSelected) AppColor.background3 else AppColor.midtone1
            )
        }

        // swallows taps on the gap between items
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .noRippleClickable { })
    }
}
