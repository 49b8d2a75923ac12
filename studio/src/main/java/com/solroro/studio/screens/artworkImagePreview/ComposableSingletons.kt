/*
 * Holds one reusable composable lambda, run inside an AnimatedVisibilityScope, that draws a
 * back-button image for animated content.
 */
package com.solroro.studio.screens.artworkImagePreview

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R

object ComposableSingletons {
    /**
     * Padding order matters: statusBarsPadding first pushes the image below the status bar, then
     * 6.dp is added on the start side. The null content description makes accessibility services
     * skip the image.
     */
    internal val backButtonContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.tb_back_button_with_bg),
            contentDescription = null,
            modifier = Modifier.statusBarsPadding().padding(
                start = 6.dp
            )
        )
    }
}
