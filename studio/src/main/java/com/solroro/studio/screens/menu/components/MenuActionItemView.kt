/*
 * Lays out one menu action row: a leading icon, a label, an optional notice and an optional
 * trailing navigation icon. Every slot's content and look comes from the MenuItem.ActionItem:
 * icon, text, alpha, text color, notice and showNavigationIcon. A weighted spacer between the
 * label and the trailing parts pushes the notice and icon to the row's end edge.
 */
package com.solroro.studio.screens.menu.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.WrapTextContent
import com.solroro.studio.screens.menu.model.MenuItem
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI

@Composable
fun MenuActionItemView(
    item: MenuItem.ActionItem,
) {
    // One 44dp square serves both the leading and trailing icon boxes, matching the row's fixed
    // 44dp height, so both icons sit centred in equal slots.
    val navigationIconModifier = Modifier.size(44.dp)
    // The row is inset 44dp from the start and 24dp from the end, and its height is fixed rather
    // than sized to its content.
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(end = 24.dp)
            .padding(start = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = navigationIconModifier) {
            Image(
                painter = painterResource(item.icon),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        Spacer(Modifier.size(4.dp))
        UI.TextView(
            item.text.value,
            modifier = Modifier.alpha(item.alpha),
            style = AppTextStyle.button5,
            color = item.textColor,
        )
        // A null notice means nothing is drawn between the spacer and the trailing icon.
        val notice = item.notice
        // Weight 1f takes all width left after the fixed parts, so the notice and icon end up
        // right-aligned. With neither present, the spacer simply fills the rest of the row.
        Spacer(Modifier
            .weight(1f)
            .heightIn(min = 10.dp))
        if (notice != null) {
            WrapTextContent(
                text = notice.text,
                color = notice.color,
                style = LocalTypography.current.openSansRegular_14.composeStyle,
            )
        }
        // When false, the row ends at the notice or the spacer, still keeping the 24dp end
        // padding.
        if (item.showNavigationIcon) {
            Box(modifier = navigationIconModifier) {
                Image(
                    painter = painterResource(R.drawable.menu_item_navigate_icon),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}
