/*
 * Renders a ToolbarItemConfig as composables. ToolbarItemView picks a container by item kind: a
 * clickable box at least 44 dp wide and exactly 44 dp tall, a TransitionButton sized to
 * toolbarHeight, or no container for static views. It then hands the inner Content to ContentView,
 * which draws it in the toolbar style's content color where that applies.
 */
package com.solroro.studio.components.toolbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.solroro.studio.components.TransitionButton
import com.solroro.studio.components.toolbar.ToolbarItemConfig.Content
import com.solroro.studio.components.toolbar.ToolbarItemConfig.NoRippleButton
import com.solroro.studio.components.toolbar.ToolbarItemConfig.StaticView
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

/**
 * Minimum width and fixed height of a no-ripple button's tap area.
 */
val toolBarItemSize = 44.dp

/**
 * fallbackAction is used whenever a button's own action is null, for example back() called without
 * an argument.
 */
@Composable
fun ToolbarItemView(
    style: ToolbarConfig.Style,
    config: ToolbarItemConfig,
    fallbackAction: () -> Unit,
) {
    when (config) {
        is NoRippleButton -> {
            Box(
                modifier = Modifier
                    .defaultMinSize(
                        minWidth = toolBarItemSize,
                    )
                    .height(
                        toolBarItemSize,
                    )
                    .noRippleClickable(config.action ?: fallbackAction),
                contentAlignment = Alignment.Center,
            ) {
                ContentView(config.content, style)
            }
        }

        is ToolbarItemConfig.TransitionButton -> {
            TransitionButton(
                modifier = config.modifier.size(toolbarHeight),
                shape = config.shape,
                action = config.action ?: fallbackAction,
                content = { ContentView(config.content, style) },
            )
        }

        is StaticView -> {
            // Static views get no box and no click handling, so fallbackAction is ignored here.
            ContentView(config.content, style)
        }
    }
}

@Composable
private fun ContentView(
    content: Content,
    style: ToolbarConfig.Style,
) {
    when (content) {
        is Content.DrawableResource -> {
            Image(
                painter = painterResource(content.resourceId),
                contentDescription = null,
                colorFilter = if (!content.colorFilterable) {
                    null
                } else {
                    ColorFilter.tint(style.contentColor)
                },
            )
        }

        is Content.Text -> {
            // The explicit color argument overrides any color in the TextViewStyle, so text always
            // takes style.contentColor.
            Text(
                text = content.text,
                modifier = content.modifier,
                color = style.contentColor,
                textAlign = TextAlign.Center,
                style = content.style.composeStyle,
            )
        }

        is Content.RemoteImage -> {
            // The remote image is loaded asynchronously, and a null imageUrl falls back to the
            // placeholder; no tint is applied to either.
            val painter = rememberAsyncImagePainter(
                model = content.imageUrl,
                fallback = painterResource(content.placeholderResourceId),
            )

            Image(
                painter = painter,
                contentDescription = null,
                modifier = content.modifier,
            )
        }

        is Content.View -> {
            // Arbitrary caller-supplied composable, drawn without the toolbar style.
            content.view()
        }
    }
}
