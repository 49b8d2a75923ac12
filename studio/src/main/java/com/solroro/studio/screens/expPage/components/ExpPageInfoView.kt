/*
 * Lays out the header of an exp page: a round instructor avatar on the left, and to its right a
 * column with an optional premium badge, the name, the instructor name and, for entries that are
 * not live, a duration. The caller supplies every flag and the avatar tap handler, and the view
 * keeps no state of its own.
 */
package com.solroro.studio.screens.expPage.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.screens.expPage.model.ExpPageModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.getLocalized

@Composable
fun ExpPageInfoView(
    exp: ExpPageModel,
    showAvatar: Boolean,
    onInstructorAvatarClick: () -> Unit,
    isPremium: Boolean,
    modifier: Modifier
) {
    Row(modifier = modifier.fillMaxWidth()) {
        // showAvatar goes to ImageView as visible instead of skipping this call, and the 13 dp
        // spacer after it is added whether or not the avatar is shown.
        ImageView(
            exp.instructorAvatarUrl,
            Modifier.size(110.dp)
                .clip(CircleShape)
                .noRippleClickable { onInstructorAvatarClick() },
            visible = showAvatar
        )
        Spacer(Modifier.size(13.dp))
        Column(modifier = Modifier) {
            // The crown badge and its 6 dp gap appear only for premium entries; otherwise the name
            // sits at the top of the column.
            if (isPremium) {
                Row(modifier = Modifier) {
                    Image(
                        painter = painterResource(R.drawable.ic_crown),
                        contentDescription = null,
                        modifier = Modifier.width(20.dp).height(16.dp)
                    )
                    Spacer(Modifier.width(7.dp))
                    UI.TextView(
                        "ExpPagePremium".getLocalized(),
                        modifier = Modifier.padding(top=1.dp),
                        style = AppTextStyle.button7,
                        color = AppColor.foreground1
                    )
                }
                Spacer(Modifier.height(6.dp))
            }

            UI.TextView(
                exp.name,
                style = AppTextStyle.h4,
                color = AppColor.foreground1,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(11.dp))
            UI.TextView(
                exp.instructorName,
                style = AppTextStyle.button5,
                color = AppColor.midtone3,
            )
            // Live entries get no duration line; for other entries a null duration becomes an
            // empty string, so the 3 dp spacer and an empty text line are still added.
            if (exp.isLive.not()) {
                Spacer(Modifier.height(3.dp))
                UI.TextView(
                    exp.duration ?: "",
                    style = AppTextStyle.button5,
                    color = AppColor.midtone3,
                )
            }
        }
    }
}
