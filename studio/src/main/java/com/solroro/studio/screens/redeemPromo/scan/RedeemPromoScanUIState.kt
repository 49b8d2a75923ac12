/*
 * Holds the immutable state of the promo barcode scan screen: whether scanned values are accepted,
 * the loading overlay shown during a check, and the callbacks the screen invokes.
 */
package com.solroro.studio.screens.redeemPromo.scan

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.solroroApp.components.LoadingState

data class RedeemPromoScanUIState(
    val barcodeDecodingEnabled: Boolean = true,
    val barcodeCheckingLoadingState: LoadingState = LoadingState.Hidden,
    val listener: Listener
) {
    interface Listener {
        fun onTypeIn()
        fun onWhereToFind()
        fun onNewBarcodeValue(barcodeValue: String)
    }

    /**
     * Initialized in the class body, so each copy() builds its own light-styled toolbar with a
     * help item.
     */
    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        endItem = ToolbarItemConfig.help
    )
}
