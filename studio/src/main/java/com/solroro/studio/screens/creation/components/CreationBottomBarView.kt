/*
 * Draws the creation screen's tab bar. CreationBottomBar places one BottomBarButton per tab in a
 * fixed-height row and reports taps through onTabChange with the tab's list position. The caller
 * owns the selection. Each button only compares its position with selectedIndex to choose the
 * highlighted pill, text colour and font. A spacer under the row adds the system navigation-bar
 * inset so the bar's background reaches the screen edge.
 */
package com.solroro.studio.screens.creation.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solroro.studio.screens.creation.CreationScreenTab
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

/**
 * Height of the tab row alone; the navigation-bar spacer below adds its inset on top of this.
 */
val creationBottomBarHeight = 54.dp

@Composable
fun CreationBottomBar(
    modifier: Modifier,
    items: List<CreationScreenTab>,
    selectedIndex: Int,
    onTabChange: (index: Int) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.colors.creationBottomBarBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(creationBottomBarHeight)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab's width is its weight's share of all weights after the 32dp of horizontal
            // padding, so weights 1 and 2 give one third and two thirds. Taps report the list
            // index, so selectedIndex must refer to this same list.
            items.forEachIndexed { index, item ->
                BottomBarButton(
                    modifier = Modifier
                        .weight(item.weight)
                        .noRippleClickable {
                            onTabChange(index)
                        },
                    buttonText = item.tab.localizedName,
                    index = index,
                    selectedIndex = selectedIndex,
                )
            }
        }

        // ナビゲーションバーの下のスペース
        Spacer(
            modifier = Modifier.navigationBarsPadding(),
        )
    }
}

@Composable
fun BottomBarButton(
    modifier: Modifier,
    buttonText: String,
    index: Int,
    selectedIndex: Int,
) {
    // The clickable modifier sits on this box, and the box fills the whole weighted slot, so a tap
    // anywhere in the slot selects the tab, not just a tap on the text.
    Box(
        modifier = modifier
            .fillMaxSize(),
    ) {
        Row(
            modifier = if (index == selectedIndex) {
                Modifier
                    .align(Alignment.Center)
                    .wrapContentWidth()
                    .clip(RoundedCornerShape(15.dp))
                    .background(AppColor.accent2)
                    .padding(top = 5.dp, bottom = 6.dp)
            } else {
                Modifier.align(Alignment.Center)
                    .wrapContentWidth()
            },

            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The text is measured first, and these two side boxes split whatever width is left,
            // each up to 19dp. They give the pill its horizontal padding. With fill = false they
            // shrink evenly: in a 100dp slot with 80dp of text, each becomes 10dp.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .width(19.dp)
                    .height(20.dp),
            )

            // Colour and typography switch on the same index check as the pill. maxLines = 1 keeps
            // long names from growing the row's height.
            Text(
                modifier = Modifier,
                text = buttonText,
                color = if (index == selectedIndex) {
                    AppTheme.colors.creationBottomBarItemTextSelected
                } else {
                    AppTheme.colors.creationBottomBarItemText
                },
                maxLines = 1,
                style = if (index == selectedIndex) {
                    AppTheme.typography.openSansSemiBold_14_spacing_14.composeStyle
                } else {
                    AppTheme.typography.openSansMedium_14_spacing_14.composeStyle
                },
            )

            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .width(19.dp)
                    .height(20.dp),
            )
        }
    }
}
