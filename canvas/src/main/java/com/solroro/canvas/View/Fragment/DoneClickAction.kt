/*
 * A no-argument action that starts the text experience on the given editor fragment.
 */
package com.solroro.canvas.View.Fragment

class DoneClickAction(private val textEditorFragment: TextEditorFragment): () -> Unit {
	override fun invoke() {
		textEditorFragment.startTextExperience()
	}
}
