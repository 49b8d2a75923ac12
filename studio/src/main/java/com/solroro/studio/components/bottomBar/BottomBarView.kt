/*
 * Draws a five-tab bottom navigation bar in Jetpack Compose, with an optional translucent backdrop
 * and a tap-absorbing strip over the system navigation bar inset. BottomBarView remembers one
 * BottomBarState and reads its values to decide which tab is selected, whether the Spaces dot
 * shows and whether the backdrop is drawn. It sends each tab's click to the matching handler on
 * that state. BottomBarButton renders one tab as an icon, an optional dot and a label, and
 * switches the icon, font weight and colour on its selected flag.
 */
package com.solroro.studio.components.bottomBar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.theme.localColors
import com.solroro.studio.theme.localTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

/** The same tab bar under the name some screens import. */
@Composable
fun BottomBar(modifier: Modifier = Modifier) = BottomBarView(modifier)

@Composable
fun BottomBarView(modifier: Modifier = Modifier) {
    // remember keeps this BottomBarState across recompositions of this call site, and each
    // BottomBarView instance gets its own. The state starts fresh if the bar leaves composition.
    val bottomBarState = remember { BottomBarState() }

    Box(
        modifier = modifier.wrapContentHeight()
            .fillMaxWidth(),
    ) {
        // Box draws children in order, so the backdrop goes first and stays behind the strip and
        // the buttons.
        if (bottomBarState.showGradientBackground.value) BottomBarGradient()

        // bottom separation space; swallows taps so they don't reach content underneath
        val bottomPaddingValues = WindowInsets.navigationBars.asPaddingValues()
        // The strip is as tall as the system navigation bar's bottom inset, for example 24dp, and
        // is pinned to the bottom. With a zero inset it has no height and catches nothing.
        Box(
            modifier = Modifier
                .height(bottomPaddingValues.calculateBottomPadding())
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .composed {
                    // composed is needed so remember can run inside the modifier. indication =
                    // null removes the ripple, and the empty onClick consumes the tap.
                    clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { },
                    )
                },
        )

        // bottom bar buttons
        Row(
            modifier = Modifier
                .navigationBarsPadding()
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab is 70dp wide, so the five tabs take 350dp and Arrangement.Center splits the
            // spare width equally. On a 400dp-wide screen that leaves 25dp on each side.
            BottomBarButton(
                text = "BottomBarHome".localized,
                unselectedIconRes = R.drawable.main_bottom_bar_home,
                selectedIconRes = R.drawable.main_bottom_bar_home_selected,
                selected = bottomBarState.homeBtnSelected.value,
                onClick = { bottomBarState.onHomeButtonClick() },
            )
            BottomBarButton(
                text = "BottomBarCategories".localized,
                unselectedIconRes = R.drawable.main_bottom_bar_categories,
                selectedIconRes = R.drawable.main_bottom_bar_categories_selected,
                selected = bottomBarState.categoriesBtnSelected.value,
                onClick = { bottomBarState.onCategoriesButtonClick() },
            )
            BottomBarButton(
                text = "BottomBarMyStudio".localized,
                unselectedIconRes = R.drawable.main_bottom_bar_my_studio,
                selectedIconRes = R.drawable.main_bottom_bar_my_studio_selected,
                selected = bottomBarState.myStudioBtnSelected.value,
                onClick = { bottomBarState.onMyStudioButtonClick() },
            )
            // Only this tab passes showDot. Every other tab uses the default, false.
            BottomBarButton(
                text = "BottomBarSpaces".localized,
                unselectedIconRes = R.drawable.main_bottom_bar_spaces,
                selectedIconRes = R.drawable.main_bottom_bar_spaces_selected,
                selected = bottomBarState.spacesBtnSelected.value,
                showDot = bottomBarState.showFeaturedSpacesDot,
                onClick = { bottomBarState.onSpacesButtonClick() },
            )
            BottomBarButton(
                text = "BottomBarBrowse".localized,
                unselectedIconRes = R.drawable.main_bottom_bar_browse,
                selectedIconRes = R.drawable.main_bottom_bar_browse_selected,
                selected = bottomBarState.browseBtnSelected.value,
                onClick = { bottomBarState.onBrowseButtonClick() },
            )
        }
    }
}

@Composable
fun BottomBarGradient() {
    val bottomBarHeight = UI.navBarHeight
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // FillWidth scales the image to the full width while keeping its aspect ratio, so the
        // image's height follows the screen width.
        Image(
            painter = painterResource(R.drawable.main_bottom_bar_bg),
            contentDescription = null,
            modifier = Modifier.alpha(0.94f)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        // A solid block as tall as UI.navBarHeight extends the backdrop below the image. It has
        // the same 0.94 alpha, so the image and the block read as one surface.
        Box(
            modifier = Modifier.alpha(0.94f)
                .background(color = localColors.current.mainBottomBarBgStartColor)
                .height(bottomBarHeight)
                .fillMaxWidth(),
        )
    }
}

@Composable
fun BottomBarButton(
    text: String,
    unselectedIconRes: Int,
    selectedIconRes: Int,
    selected: Boolean,
    showDot: Boolean = false,
    onClick: () -> Unit,
) {
    // The whole 70×53dp column is the touch target, and it shows no ripple.
    Column(
        modifier = Modifier
            .composed {
                clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onClick() },
                )
            }
            .width(70.dp)
            .height(53.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weighted spacer takes whatever height is left and pushes the content to the bottom.
        // At default font scale that is 53 − (24 + 2 + 15 + 3) = 9dp above the icon.
        Spacer(modifier = Modifier.weight(1f))
        // The icon is bottom-aligned in a 40×24dp box, so icons of different heights sit on one
        // line above the label.
        Box(modifier = Modifier.width(40.dp).height(24.dp)) {
            Image(
                painter = painterResource(if (selected) selectedIconRes else unselectedIconRes),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            // The dot is declared after the image, so it draws on top of it in the box's top-end
            // corner. clip comes before background so that the fill is round.
            if (showDot) Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(AppColor.accent2).align(Alignment.TopEnd))
        }
        Spacer(modifier = Modifier.height(2.dp))
        // Both text styles share the 11/15 size and line height, so selecting a tab changes only
        // the weight and colour and never the layout.
        Text(
            text = text,
            style = if (selected) localTypography.current.openSansSemiBold_11_lineHeight_15.composeStyle
                    else localTypography.current.openSansRegular_11_lineHeight_15.composeStyle,
            color = if (selected) localColors.current.mainBottomBarBtnLabelSelected else AppColor.foreground1,
        )
        Spacer(modifier = Modifier.height(3.dp))
    }
}
