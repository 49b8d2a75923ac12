/*
 * A no-argument action that opens the saved-items fragment from the text editor.
 */
package com.solroro.canvas.View.Fragment

class SavedItemsClickAction(private val textEditorFragment: TextEditorFragment): () -> Unit {
	override fun invoke() {
		textEditorFragment.showSavedItemsFragment()
	}
}
