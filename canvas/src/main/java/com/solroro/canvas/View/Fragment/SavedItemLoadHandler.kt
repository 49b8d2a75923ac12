/*
 * Forwards a saved-item key to the parent TextEditorFragment's presenter to load that
 * configuration, ignoring any other parent.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

object SavedItemLoadHandler: (Fragment, String) -> Unit, java.io.Serializable {
	override fun invoke(currentFragment: Fragment, itemKey: String) {
		if (currentFragment.parentFragment is TextEditorFragment) {
			(currentFragment.parentFragment as TextEditorFragment).presenter.loadConfigurationForId(itemKey)
		}
	}
}
