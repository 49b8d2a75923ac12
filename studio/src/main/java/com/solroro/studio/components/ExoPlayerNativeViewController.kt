/*
 * Holds seek and pause callbacks that a player view sets for callers to invoke.
 */
package com.solroro.studio.components

class ExoPlayerNativeViewController {
    var seekTo: ((Long) -> Unit)? = null
    var forcePause: (() -> Unit)? = null
}
