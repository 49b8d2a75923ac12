/*
 * Holds the intro screen's listener, which IntroScreen calls for the start button and for screen
 * visibility and close.
 */
package com.solroro.studio.screens.intro

data class IntroUIState(
    val listener: Listener,
) {
    interface Listener {
        fun letsGo()
        fun onScreenVisible()
        fun onScreenClose()
    }
}
