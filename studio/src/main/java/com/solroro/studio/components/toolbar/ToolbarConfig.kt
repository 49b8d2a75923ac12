/*
 * Describes a toolbar: its colour style, its visibility with an alpha animation spec, an optional
 * title, and lists of leading and trailing items. A secondary constructor takes at most one item
 * per side. resolvedStartButtons adds a default back item only when no start items are set.
 */
package com.solroro.studio.components.toolbar

import android.text.Spanned

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextViewStyle

data class ToolbarConfig(
    val style: Style = Style.Dark,
    val visible: Boolean = true,
    val alphaAnimationSpec: AnimationSpec<Float> = tween(),
    val title: Title? = null,
    val startItems: List<ToolbarItemConfig>,
    val endItems: List<ToolbarItemConfig>,
    val forceHideBackButton: Boolean = false,
) {
    /**
     * listOfNotNull turns a null item into an empty list and a single item into a one-element
     * list.
     */
    constructor(
        style: Style = Style.Dark,
        visible: Boolean = true,
        alphaAnimationSpec: AnimationSpec<Float> = tween(),
        title: Title? = null,
        startItem: ToolbarItemConfig? = null,
        endItem: ToolbarItemConfig? = null,
        forceHideBackButton: Boolean = false,
    ) : this(
        style = style,
        visible = visible,
        alphaAnimationSpec = alphaAnimationSpec,
        title = title,
        startItems = listOfNotNull(startItem),
        endItems = listOfNotNull(endItem),
        forceHideBackButton = forceHideBackButton,
    )

    /**
     * Example: empty startItems, canPop true and forceHideBackButton false returns only
     * ToolbarItemConfig.back(). Any explicit start item is returned unchanged, so no back item is
     * added next to it.
     */
    fun resolvedStartButtons(canPop: Boolean): List<ToolbarItemConfig> {
        return if (startItems.isEmpty() && canPop && !forceHideBackButton) {
            listOf(ToolbarItemConfig.back())
        } else {
            startItems
        }
    }

    /**
     * Covers a Spanned text, a plain String, any composable content, or the Logo object.
     */
    sealed interface Title {
        class HtmlText(
            val text: Spanned,
            val style: TextViewStyle = AppTextStyle.subtitle4,
            val color: Color = AppColor.foreground1,
        ) : Title

        class Text(
            val text: String,
            val style: TextViewStyle = AppTextStyle.subtitle4,
            val color: Color = AppColor.foreground1,
        ) : Title

        class View(
            val content: @Composable () -> Unit
        ) : Title

        object Logo : Title
    }

    enum class Style {
        Light,
        Dark,
        ;

        val contentColor: Color
            @Composable
            get() = when (this) {
                Light -> AppColor.foreground1
                Dark -> AppTheme.colors.toolBarIconDark
            }
    }
}
