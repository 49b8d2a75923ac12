/*
 * Wraps the pipeline's bitmap subscription in a single nullable callback. A failure passes null,
 * and a usable bitmap is copied and passed on once the data source given to the constructor has
 * finished.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage

class LoadImageSubscriber(private val endAction: ((bitmap: Bitmap?) -> Unit)?,
						  private val dataSource: DataSource<CloseableReference<CloseableImage>>): BaseBitmapDataSubscriber() {
	override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
		endAction?.invoke(null)
	}
	
	override fun onNewResultImpl(bitmap: Bitmap?) {
		// Results that arrive before the source finishes are dropped, and a null bitmap never
		// triggers the callback.
		if (dataSource.isFinished && bitmap != null) {
			val bmp = Bitmap.createBitmap(bitmap)
			endAction?.invoke(bmp)
		}
	}
}
