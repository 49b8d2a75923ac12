/*
 * A menu action built at runtime from a given label, icon and callback rather than fixed in an
 * enum.
 */
package com.solroro.studio.screens.menu.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.R

class DynamicMenuItem(
    val itemText: String,
    val iconResource: Int = R.drawable.menu_item_dismissed,
    override val showNavigationIcon: Boolean = false,
    val action: () -> Unit
): MenuItem.ActionItem {

    /**
     * Wraps the label once, on first read, so later writes to this state persist.
     */
    override val text by lazy<MutableState<String>> {
        mutableStateOf(itemText)
    }

    override val icon: Int = iconResource
}
