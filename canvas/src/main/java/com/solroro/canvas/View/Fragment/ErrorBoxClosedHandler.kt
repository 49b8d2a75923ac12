/*
 * A close handler for the error box that takes no action.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

object ErrorBoxClosedHandler: (Fragment) -> Unit {
	override fun invoke(fragment: Fragment) {
	}
}
