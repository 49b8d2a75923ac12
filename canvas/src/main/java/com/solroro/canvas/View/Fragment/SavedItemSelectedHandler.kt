/*
 * Forwards a selected saved-item key to the parent TextEditorFragment's presenter to check the
 * last configuration, ignoring any other parent.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

object SavedItemSelectedHandler: (Fragment, String) -> Unit, java.io.Serializable {
	override fun invoke(currentFragment: Fragment, itemKey: String) {
		if (currentFragment.parentFragment is TextEditorFragment) {
			(currentFragment.parentFragment as TextEditorFragment).presenter.checkLastConfiguration(itemKey)
		}
	}
}
