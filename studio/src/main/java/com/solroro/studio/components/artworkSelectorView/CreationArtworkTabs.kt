/*
 * Draws a rounded tab bar with its tabs laid out in a row, an animated highlight that slides
 * behind the selected tab, and an optional banner image on top. CreationArtworkTabs builds the
 * layout and gives each TabItem a click lambda. Selector places itself using the same 7dp padding
 * and 86dp tab width that the Row and TabItem use, so these numbers must change together. The
 * caller owns the selection state: taps only report an index through onSelected, and the bar
 * redraws when selectedIndex changes.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import java.util.ArrayList

@Composable
fun CreationArtworkTabs(
    modifier: Modifier,
    tabs: ArrayList<ArtworkTab>,
    selectedIndex: Int,
    onSelected: (index: Int) -> Unit,
    showBanner: Boolean = false
) {
    Box(
        modifier = modifier
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(28.dp))
                .background(
                    color = LocalColors.current.artworkTabBarBackground
                )
                .align(Alignment.Center),
        ) {
            // Selector comes before the Row, so it is drawn underneath the tab labels.
            Selector(selectedIndex = selectedIndex)

            Row(
                modifier = Modifier
                    .padding(vertical = 5.dp, horizontal = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                tabs.forEachIndexed { index, e ->
                    TabItem(
                        tab = e,
                        selected = (index == selectedIndex),
                        onSelected =  {
                            if (index != selectedIndex) {
                                onSelected(index)
                            }
                        }
                    )
                }
            }
        }

        // The banner is a later child of the outer Box, so it draws over the top-left corner of
        // the tab bar.
        if(showBanner) {
            Image(
                painter = painterResource(id = R.drawable.my_studio_banner_free),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 2.dp, top = 7.dp)
            )
        }
    }

}

@Composable
fun Selector(
    selectedIndex: Int
) {
    // Highlight slides horizontally to sit behind the selected tab
    val offset by animateIntAsState(7 + selectedIndex * 86)
    // The x offset is in dp: 7 is the Row's start padding and 86 is one tab's width, so index 2
    // gives 7 + 2*86 = 179dp. Offset moves only where the highlight is drawn, not its measured
    // size. The y offset of 5dp matches the Row's vertical padding.
    Box(
        modifier = Modifier
            .width(86.dp)
            .height(46.dp)
            .offset(x = offset.dp, y = 5.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(AppTheme.colors.creationArtworkTabSelected)
    )
}

@Composable
fun TabItem(
    tab: ArtworkTab,
    selected: Boolean,
    onSelected: () -> Unit
) {
    // The label color fades between the selected and unselected colors over 300ms instead of
    // switching at once.
    val textColor = animateColorAsState(
        if(selected) LocalColors.current.artworkTabBarBtnTextSelected
        else LocalColors.current.artworkTabBarBtnText,
        animationSpec = tween(300)
    )

    return Box(
        modifier = Modifier
            .width(86.dp)
            .height(46.dp)
            .noRippleClickable {
                onSelected()
            }
    ) {
        Text(
            text = tab.title,
            modifier = Modifier.align(Alignment.Center),
            color = textColor.value,
            style = LocalTypography.current.openSansSemiBold_15_spacing_3_height_20.composeStyle
        )
    }
}
