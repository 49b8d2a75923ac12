/*
 * One selectable music track entry; the view model appends a null-path muteItem entry for silence.
 */
package com.solroro.studio.screens.timelapses.components.musicSelectorView

data class MusicFileItem(
    val assetPath: String?,
    val name: String,
    val muteItem: Boolean = false
)
