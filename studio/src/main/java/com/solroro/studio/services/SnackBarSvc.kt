/*
 * Holds one shared SnackBarState, and showSnackBar passes text and position to it for observing
 * UI.
 */
package com.solroro.studio.services

import com.solroro.studio.components.SnackBarState
import com.solroro.studio.components.SnackbarPosition

class SnackBarSvc {
    val uiState = SnackBarState()

    fun showSnackBar(text: String, position: SnackbarPosition) {
        uiState.show( text = text, position = position )
    }
}
