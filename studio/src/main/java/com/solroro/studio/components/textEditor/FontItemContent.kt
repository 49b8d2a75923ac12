/*
 * Renders one lazy-list font entry as a FontButton, working out its selected flag and click action
 * from the shared TextEditorState.
 */
package com.solroro.studio.components.textEditor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FontItemContent(
    private val items: List<Any>,
    private val uiState: TextEditorState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = uiState.fontIdx.value == index
        // Looks up TextEditorFonts.fonts with the same index as items, so both lists must line up,
        // and an index past the 23 fonts throws.
        val fontModel = TextEditorFonts.fonts[index]
        // Keyed on uiState and index, so the same lambda is reused across recompositions unless
        // one of them changes.
        val onClick = remember(uiState, index) { { uiState.onFontClick(index) } }
        FontButton(selected, fontModel, onClick)
    }
}
