/*
 * Posts its work to the UI thread. On success it switches the save button to its active image and
 * flags the configuration as saved, then it always hides loading and runs finishCallback, unless
 * no activity is attached.
 */
package com.solroro.canvas.View.Fragment

import com.solroro.canvas.R
import com.solroro.canvas.View.Activity.MainActivity

class SaveCurrentConfigCallback(private val textEditorFragment: TextEditorFragment,
								private val finishCallback: () -> Unit): (Boolean) -> Unit {
	override fun invoke(success: Boolean) {
		textEditorFragment.activity?.runOnUiThread {
			if (success) {
				textEditorFragment.btnSaveItem.setImageResource(R.drawable.btn_save_item_active)
				textEditorFragment.isCurrentConfigSaved = true
			}
			(textEditorFragment.activity as MainActivity).hideLoading()
			finishCallback.invoke()
		}
	}
}
