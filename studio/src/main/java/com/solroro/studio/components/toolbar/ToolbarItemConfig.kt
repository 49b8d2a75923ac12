/*
 * Describes toolbar items as data: a sealed hierarchy of three item kinds, each holding a Content
 * to draw. The two button kinds also carry an optional click action, a modifier and a popByDefault
 * flag. Companion factories build the preset icon buttons, and ToolbarItemView turns each config
 * into composables.
 */
package com.solroro.studio.components.toolbar

import android.net.Uri
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.solroro.studio.R
import com.solroro.studio.ui.TextViewStyle

/**
 * popByDefault is fixed at construction; StaticView always gets false through the default.
 */
sealed class ToolbarItemConfig(val popByDefault: Boolean = false) {

    companion object {

        /**
         * back and exit differ only in their drawable; both set popByDefault true and default to a
         * null action, so ToolbarItemView runs its fallbackAction on click.
         */
        fun back(action: (() -> Unit)? = null): NoRippleButton {
            return NoRippleButton(
                content = Content.DrawableResource(R.drawable.tb_back_dark),
                action = action,
                popByDefault = true,
            )
        }

        fun exit(action: (() -> Unit)? = null): NoRippleButton {
            return NoRippleButton(
                content = Content.DrawableResource(R.drawable.tb_close_cross),
                action = action,
                popByDefault = true,
            )
        }

        /**
         * Unlike the other presets, remove requires an action and keeps popByDefault false.
         */
        fun remove(action: () -> Unit): NoRippleButton {
            return NoRippleButton(
                content = Content.DrawableResource(R.drawable.tb_remove),
                action = action,
                popByDefault = false,
            )
        }

        /**
         * Built once when the companion is initialized, with a null action, so every use shares
         * this instance and clicks go to the view's fallbackAction.
         */
        val help: NoRippleButton = helpCustomAction()

        fun helpCustomAction(action: (() -> Unit)? = null): NoRippleButton {
            return NoRippleButton(
                content = Content.DrawableResource(R.drawable.tb_help_dark),
                action = action,
            )
        }

        /**
         * close is the only preset TransitionButton: it has a circular shape, and colorFilterable
         * is false, so the drawable keeps its own colors instead of taking the style tint.
         */
        fun close(action: (() -> Unit)? = null): TransitionButton {
            return TransitionButton(
                content = Content.DrawableResource(
                    resourceId = R.drawable.tb_close_rounded_cross,
                    colorFilterable = false,
                ),
                shape = CircleShape,
                action = action,
                popByDefault = true,
            )
        }
    }

    class NoRippleButton(
        val content: Content,
        val action: (() -> Unit)? = null,
        popByDefault: Boolean = false,
        val modifier: Modifier = Modifier,
    ) : ToolbarItemConfig(popByDefault)

    class TransitionButton(
        val content: Content,
        val shape: Shape,
        val action: (() -> Unit)? = null,
        popByDefault: Boolean = false,
        val modifier: Modifier = Modifier,
    ) : ToolbarItemConfig(popByDefault)

    /**
     * No Action but static item
     */
    class StaticView(
        val content: Content,
    ) : ToolbarItemConfig()

    sealed interface Content {
        /**
         * With colorFilterable true (the default), ContentView tints the drawable with
         * style.contentColor.
         */
        class DrawableResource(val resourceId: Int, val colorFilterable: Boolean = true) : Content
        class Text(val text: String, val style: TextViewStyle, val modifier: Modifier = Modifier) :
            Content

        /**
         * imageUrl is mutable; when it is null, the painter shows the placeholder drawable as its
         * fallback.
         */
        class RemoteImage(
            var imageUrl: Uri?,
            val placeholderResourceId: Int,
            val modifier: Modifier = Modifier,
        ) : Content

        /**
         * Drawn exactly as given; the toolbar style is not applied.
         */
        class View(val view: @Composable () -> Unit) : Content
    }
}
