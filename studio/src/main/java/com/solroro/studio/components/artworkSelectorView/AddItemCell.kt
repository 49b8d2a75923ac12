/*
 * Draws a square rounded tile with an icon above a label; a tap calls the supplied callback
 * without a ripple.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.theme.AppTheme
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun AddItemCell(
    imageRes: Int,
    text: String,
    onClick: () -> Unit
) {
    // Modifier order matters: padding comes first so the 6.5dp gap stays outside the tile,
    // aspectRatio(1f) makes it square from the given width, and clip precedes background so the
    // fill follows the 10dp rounded corners, which the border shape repeats.
    Box(
        modifier = Modifier
            .padding(6.5.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(AppTheme.colors.artworkImageAddBg)
            .border(
                0.5.dp,
                AppTheme.colors.artworkItemAddFrame,
                RoundedCornerShape(10.dp)
            )
            .noRippleClickable {
                onClick()
            }, contentAlignment = Alignment.TopStart
    ) {
        // The column is centered in the box despite the box's TopStart content alignment; its
        // items start-align, except the image, which centers itself.
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // contentDescription is null, so accessibility services skip the icon and only the
            // text label describes the tile.
            Image(
                painter = painterResource(id = imageRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)

            )

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = text,
                style = AppTheme.typography.openSansMedium_15_spacing_3.composeStyle,
                color = AppTheme.colors.artworkImageAddText
            )
        }

    }

}
