/*
 * Describes a bottom action button: its title, colors, optional text style and icon, content
 * offset and animation flags. Composable presets build it from localized strings and color
 * palettes.
 */
package com.solroro.studio.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.theme.localColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.getLocalized

/**
 * Optional fields default to null, zero or false, so presets need only the title, the colors and
 * the wait flag.
 */
class BottomActionButtonConfiguration(
    val title: String,
    val foreground: Color,
    val background: Color,
    val waitAnimationFinishBeforeAction: Boolean,
    val textStyle: TextStyle? = null,
    val iconResource: Int? = null,
    val contentHorizontalOffset: Dp = 0.dp,
    val slideOutExitAnimation: Boolean = false
) {
    companion object {
        /**
         * A preset getter is composable because it reads localized text. It builds a new instance
         * on every read.
         */
        val shareTimelapse: BottomActionButtonConfiguration
            @Composable get() = BottomActionButtonConfiguration(
                getLocalized("TimelapsesTimelapseShareButton"),
                AppColor.foreground1,
                localColors.current.timelapseShareBtnBackground,
                waitAnimationFinishBeforeAction = true
            )

        /**
         * Unlike the share preset, its background comes from AppColor rather than localColors.
         */
        val startExperience: BottomActionButtonConfiguration
            @Composable get() = BottomActionButtonConfiguration(
                title = getLocalized("ExpPageStartButtonTitle"),
                foreground = AppColor.foreground1,
                background = AppColor.accent4,
                waitAnimationFinishBeforeAction = true
            )

        /**
         * Plain constants, not composable, so they can be read outside composition.
         */
        val smallButtonWidth = 160.dp
        val skipIntroButtonWidth = 130.dp
    }
}
