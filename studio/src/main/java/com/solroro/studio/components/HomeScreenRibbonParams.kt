/*
 * Holds the bottom padding, height, colors, text style and optional drawable id for a home-screen
 * ribbon, with two presets. The private constructor leaves the companion getters as the only way
 * to get an instance. Being @Composable, they read typography from the current composition and can
 * only be called inside one.
 */
package com.solroro.studio.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.theme.localTypography
import com.solroro.studio.ui.AppColor

class HomeScreenRibbonParams private constructor(
    val paddingBottom: Dp,
    val height: Dp,
    val backgroundColor: Color,
    val textStyle: TextStyle,
    val textColor: Color,
    val icon: Int? = null
) {
    companion object {
        /**
         * Leaves icon at its null default, so this ribbon carries no drawable.
         */
        val subscribeRibbon: HomeScreenRibbonParams
            @Composable
            get() {
                return HomeScreenRibbonParams(
                    paddingBottom = 74.dp,
                    height = 60.dp,
                    backgroundColor = AppColor.accent4,
                    textStyle = localTypography.current.openSansSemiBold_13_spacing_39_lineHeight_17.composeStyle,
                    textColor = AppColor.foreground1
                )
            }

        /**
         * Each read builds a new instance. Against the subscribe preset, this one has 14.dp less
         * bottom padding, 2.dp less height, other colors and spacing, and an icon.
         */
        val claimGiftRibbon: HomeScreenRibbonParams
            @Composable
            get() {
                return HomeScreenRibbonParams(
                    paddingBottom = 60.dp,
                    height = 58.dp,
                    backgroundColor = AppColor.accent1,
                    textStyle = localTypography.current.openSansSemiBold_13_spacing_07_lineHeight_16.composeStyle,
                    textColor = AppColor.contrastForeground1,
                    icon = R.drawable.ic_claim_gift_ribbon
                )
            }
    }
}
