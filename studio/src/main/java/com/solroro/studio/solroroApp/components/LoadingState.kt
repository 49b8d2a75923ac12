/*
 * Loading indicator states: hidden, visible, visible with a dimming color (black by default), or a
 * message with an integer progress.
 */
package com.solroro.studio.solroroApp.components

import androidx.compose.ui.graphics.Color

sealed interface LoadingState {
    object Hidden : LoadingState
    object Visible : LoadingState
    class VisibleDimming(val color: Color = Color.Black) : LoadingState
    class Progress(val message: String, val progress: Int) : LoadingState
}
