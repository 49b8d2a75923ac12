/*
 * Holds the immutable state of the free-stand address screen: the form fields, the loading flag
 * and the listener that receives user actions. The toolbar is built when each instance is created,
 * from the listener and showSkipButton. Each copy() therefore produces a fresh toolbar that
 * reflects the current values. The back arrow and the optional Skip text both call through to the
 * listener.
 */
package com.solroro.studio.screens.freeStand.address

import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.screens.freeStand.address.model.AddressField
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.utils.localized

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

data class FreeStandAddressUIState(
    val fields: List<AddressField> = emptyList(),
    val listener: Listener,
    val showSkipButton: Boolean,
    val showLoading: Boolean = false,
) : KoinComponent {

    interface Listener {
        fun onSend()
        fun onBackPress()
        fun onSkip()
    }

    val dialogBoxSvc: DialogBoxSvc by inject()

    /**
     * A text-only button, 64 dp wide, that forwards taps to listener.onSkip.
     */
    private val skipButtonConfig = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.Text(
            text = "ToolbarSkipButton".localized,
            style = AppTextStyle.subtitle3,
            modifier = Modifier.width(64.dp)
        ),
        action = { listener.onSkip() }
    )

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = ToolbarItemConfig.back { listener.onBackPress() },
        endItem = skipButtonConfig.takeIf { showSkipButton }
    )
}
