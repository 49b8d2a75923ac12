/*
 * Runs the pending dialog-button callback of the held fragment, which must be a TextEditorFragment
 * or the cast throws.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

class SaveChangesConfirmAction(private val currentFragment: Fragment): () -> Unit {
	override fun invoke() {
		(currentFragment as TextEditorFragment).currentDialogButtonCallback?.invoke()
	}
	
}
