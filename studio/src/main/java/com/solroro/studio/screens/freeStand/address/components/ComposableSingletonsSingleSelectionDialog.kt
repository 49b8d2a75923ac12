/*
 * Keeps one composable lambda in a singleton object, so the dialog's close icon is created once
 * and reused.
 */
package com.solroro.studio.screens.freeStand.address.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource

import com.solroro.studio.R
import com.solroro.studio.ui.AppColor

/**
 * The lambda is built once with the object, so every use gets the same instance; its null content
 * description marks the icon as decorative for accessibility services.
 */
internal object ComposableSingletonsSingleSelectionDialog {
    // Close icon shown in the single selection dialog, tinted with the foreground colour
    val lambdaCloseIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.address_state_selection_close_dark_icon),
            contentDescription = null,
            colorFilter = ColorFilter.tint(AppColor.foreground1)
        )
    }
}
