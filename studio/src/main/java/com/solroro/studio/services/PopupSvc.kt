/*
 * Fills the one shared PopupUIState that the popup view renders, and switches its visibility on
 * and off.
 */
package com.solroro.studio.services

import android.text.Spanned
import com.solroro.studio.R
import com.solroro.studio.components.PopupUIState
import com.solroro.studio.components.rateApp.PopupButtonModel

class PopupSvc {
    val uiState: PopupUIState = PopupUIState()

    fun show(
        title: String,
        body: Spanned,
        buttons: List<PopupButtonModel>,
        background: Int = R.drawable.rate_app_background_1
    ) {
        uiState.background = background
        uiState.title = title
        uiState.description = body
        // Clearing first stops buttons from an earlier popup from lingering. Visible is set last,
        // after every other field is filled.
        uiState.buttons.clear()
        uiState.buttons.addAll(buttons)
        uiState.visible = true
    }

    fun hide() {
        uiState.hide()
    }
}
