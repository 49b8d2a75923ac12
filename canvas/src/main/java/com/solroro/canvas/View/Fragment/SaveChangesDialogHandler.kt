/*
 * Looks up the TextEditorFragment by its tag and runs its pending dialog-button callback, doing
 * nothing if either one is missing.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

object SaveChangesDialogHandler: (Fragment) -> Unit {
	override fun invoke(currentFragment: Fragment) {
		(currentFragment.activity?.supportFragmentManager?.findFragmentByTag(TextEditorFragment.TAG) as? TextEditorFragment)?.currentDialogButtonCallback?.invoke()
	}
}
