/*
 * Keeps the back-button content lambda in a single object so the same instance is reused instead
 * of being rebuilt; it draws the back-button drawable below the status bar, inset 6 dp from the
 * start, with no content description.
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

internal object ComposableSingletonsArtworkImagePreview {
    val backButtonLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Image(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 6.dp),
            painter = painterResource(R.drawable.tb_back_button_with_bg),
            contentDescription = null
        )
    }
}
