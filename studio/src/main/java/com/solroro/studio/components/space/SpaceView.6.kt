/*
 * Draws a gradient over the bottom of a space post, with a tappable label and icon in the
 * bottom-left corner that call the caller's click handler. A Box stacks the two children, so the
 * Row sits on top of the gradient image.
 */
package com.solroro.studio.components.space

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.localized

// Overlay that layers a bottom gradient and a tappable "visit experience" label
// with its button icon over a space post.
@Composable
fun VisitExperienceOverlay(
    modifier: Modifier,
    onClick: () -> Unit
) {
    // IntrinsicSize.Min sizes the Box to the smallest height its children need, so the gradient
    // and the row together set the overlay's height.
    Box(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
    ) {
        // Drawn first, so it sits beneath the row. It is stretched to the full width and shown at
        // half opacity. A null description keeps it out of accessibility.
        Image(
            painter = painterResource(R.drawable.space_post_bottom_gradient),
            contentDescription = null,
            modifier = Modifier
                .alpha(0.5f)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // noRippleClickable comes before padding, so the 22dp and 16dp padding is part of the tap
        // area. Only this row responds to taps, not the gradient.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .noRippleClickable(onClick)
                .padding(
                    horizontal = 22.dp,
                    vertical = 16.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is looked up through the localized extension on this key.
            Text(
                text = "SpaceVisitExperienceButton".localized,
                color = AppColor.foreground1,
                style = LocalTypography.current.oswaldRegular_14_spacing_1_4_lineHeight_22.composeStyle
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The offset moves the icon 1dp down without changing its measured size, so the row's
            // layout is unaffected.
            Image(
                painter = painterResource(R.drawable.visit_experience_btn),
                contentDescription = null,
                modifier = Modifier.offset(y = 1.dp)
            )
        }
    }
}
