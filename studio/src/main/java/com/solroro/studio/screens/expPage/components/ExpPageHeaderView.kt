/*
 * Draws the experience page header: the poster fills the width at the preview's aspect ratio, with
 * a top gradient always laid over it. Only video previews add a bottom gradient and a tappable
 * play row, with an icon and a localized label, that reports taps through onPlayButtonTap.
 */
package com.solroro.studio.screens.expPage.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.models.domain.PreviewDomainModel
import com.solroro.studio.screens.expPage.model.ExpPageModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.getLocalized

@Composable
fun ExpPageHeaderView(
    exp: ExpPageModel,
    onPlayButtonTap: () -> Unit
) {
    // aspectRatio is width over height, so with fillMaxWidth the height follows the width: a ratio
    // of 1.5 at 360dp wide gives 240dp tall.
    ImageView(
        exp.posterUrl,
        modifier = Modifier
            .aspectRatio(exp.preview.aspectRatio)
            .fillMaxWidth()
    ) {
        // ContentScale.FillWidth scales the drawable to the full width while keeping its
        // proportions, so its height varies with the header width.
        Image(
            painter = painterResource(id = R.drawable.exp_page_top_gradient),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        if (exp.preview.type == PreviewDomainModel.PreviewType.Video) {
            // In this video-only branch the overlay is drawn at 0.5 opacity and anchored to the
            // bottom edge.
            Image(
                painter = painterResource(id = R.drawable.exp_page_preview_btn_gradient),
                contentDescription = null,
                modifier = Modifier
                    .alpha(if (exp.preview.type == PreviewDomainModel.PreviewType.Video) 0.5f else 1f)
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                contentScale = ContentScale.FillWidth,
            )
        }
        if (exp.preview.type == PreviewDomainModel.PreviewType.Video) {
            // The play row sits 5dp from the start and 6dp from the bottom. The whole row, not
            // just the icon, triggers onPlayButtonTap.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 5.dp, bottom = 6.dp)
                    .noRippleClickable { onPlayButtonTap() },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    painter = painterResource(id = R.drawable.play_preview),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 9.dp, top = 7.dp, bottom = 7.dp)
                )

                Spacer(modifier = Modifier.size(8.dp))

                // The label is centered vertically while the row itself aligns Top, so the label
                // sits centered against the padded icon's height rather than at the row's top.
                UI.TextView("ExpPagePreview".getLocalized(),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = AppTextStyle.subtitle3,
                    color = AppColor.foreground1,
                )

                Spacer(modifier = Modifier.size(9.dp))
            }
        }
    }
}
