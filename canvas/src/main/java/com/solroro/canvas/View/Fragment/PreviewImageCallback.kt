/*
 * Hides the activity's loading indicator on every result and shows the picture preview only when
 * the bitmap is non-null.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import com.solroro.canvas.View.Activity.MainActivity

class PreviewImageCallback(private val stageFragment: StageFragment): (Bitmap?) -> Unit {
	
	override fun invoke(bitmap: Bitmap?) {
		(stageFragment.activity as MainActivity).hideLoading()
		if (bitmap != null) stageFragment.showPicPreview(bitmap)
	}
	
}
