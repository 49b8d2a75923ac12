/*
 * Holds the thank-you screen's state: a fixed light toolbar setup, an observable video URL, and
 * the listener that receives the Next action.
 */
package com.solroro.studio.screens.subscribe.thanks

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig

class SubscribeThanksUIState(
    val listener: Listener
) {

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = ToolbarItemConfig.help,
    )

    /**
     * Starts null; each assignment notifies composables that read it, so they recompose.
     */
    var videoUrl: Uri? by mutableStateOf(null)

    interface Listener {
        fun onNext()
    }


}
