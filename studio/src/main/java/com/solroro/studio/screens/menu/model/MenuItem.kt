/*
 * Describes what a menu entry exposes: sub-headers carry only a title, while actions add an icon,
 * opacity, navigation marker, text colour and optional notice, each of the last four with a
 * default.
 */
package com.solroro.studio.screens.menu.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.solroro.studio.ui.AppColor

interface MenuItem {

    interface TextItem : MenuItem {
        val text: MutableState<String>
    }

    interface ActionItem: TextItem {
        val icon: Int
        val alpha: Float get() = 1f
        val showNavigationIcon: Boolean get() = false
        val textColor: Color @Composable get() = AppColor.foreground1

        val notice: Notice? @Composable get() = null

        /**
         * Pairs a notice text with its colour; the default notice is null.
         */
        class Notice(val text: String, val color: Color)
    }

    interface SubHeaderItem : TextItem
}
