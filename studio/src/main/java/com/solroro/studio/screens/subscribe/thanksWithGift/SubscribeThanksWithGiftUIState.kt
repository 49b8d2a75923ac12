/*
 * Holds the gift thank-you screen's inputs: a next-action listener, a fixed canGoBack flag and an
 * observable video Uri.
 */
package com.solroro.studio.screens.subscribe.thanksWithGift

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig

class SubscribeThanksWithGiftUIState(
    val listener: Listener,
    val canGoBack: Boolean
) {
    /**
     * Starts null, and assignments trigger recomposition.
     */
    var videoUrl: Uri? by mutableStateOf(null)

    interface Listener {
        fun onNext()
    }

    /**
     * Built once from canGoBack, so the toolbar's visibility never changes.
     */
    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        endItem = ToolbarItemConfig.help,
        visible = canGoBack
    )

}
