/*
 * Lists three display modes: maximized, minimized or hidden.
 */
package com.solroro.studio.components.videoView

enum class Mode {
    Maximized,
    Minimized,
    Hidden
}
