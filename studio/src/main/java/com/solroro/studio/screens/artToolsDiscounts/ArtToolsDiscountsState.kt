/*
 * Compose-observable state for the art tools discounts screen: loading and error flags, a fixed
 * light toolbar with a help item, and the list of discount cards. Card taps go out through the
 * listener as a position.
 */
package com.solroro.studio.screens.artToolsDiscounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.utils.localized

class ArtToolsDiscountsState(val listener: Listener) {

    var showLoading: Boolean by mutableStateOf(false)

    var showErrorScreen: Boolean by mutableStateOf(false)

    /**
     * Built once with the localized title, so the title is not re-read if the locale changes while
     * this state lives.
     */
    val toolBarConfig: ToolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        title = ToolbarConfig.Title.Text("ArtToolsDiscountsScreenTitle".localized),
        endItem = ToolbarItemConfig.Companion.help,
    )

    /**
     * Adding, removing or replacing cards in this snapshot list triggers recomposition of the
     * composables that read it.
     */
    var discountsList: SnapshotStateList<ArtToolsDiscountModel> = mutableStateListOf()

    interface Listener {
        fun onCardClick(position: Int)
    }
}
