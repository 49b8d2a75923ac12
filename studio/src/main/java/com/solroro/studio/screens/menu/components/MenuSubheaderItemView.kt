/*
 * Draws a menu subheader as a single non-interactive text line in the button5 style and midtone1
 * color.
 */
package com.solroro.studio.screens.menu.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solroro.studio.screens.menu.model.MenuItem
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI

@Composable
fun MenuSubHeaderItemView(
    item: MenuItem.SubHeaderItem,
) {
    // The two paddings chain to give 26dp above, 10dp below and 40dp on each side of the label.
    UI.TextView(
        text = item.text.value,
        modifier = Modifier
            .padding(top = 26.dp, bottom = 10.dp)
            .padding(horizontal = 40.dp),
        style = AppTextStyle.button5,
        color = AppColor.midtone1,
    )
}
