/*
 * Lists the three visibility states the video controls can take.
 */
package com.solroro.studio.components.videoView

enum class ControlsState {
    MaximizedVisible,
    MinimizedVisible,
    Invisible
}
