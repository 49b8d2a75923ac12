/*
 * Draws the back-button image for the large tools screen; as an AnimatedVisibilityScope extension
 * it can only be called inside such a scope.
 */
package com.solroro.studio.screens.expToolsLarge

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R

@Composable
fun AnimatedVisibilityScope.ToolsLargeBackButton() {
    Image(
        modifier = Modifier
            .statusBarsPadding()
            .padding(start = 6.dp),
        painter = painterResource(id = R.drawable.tb_back_button_with_bg),
        contentDescription = null
    )
}
