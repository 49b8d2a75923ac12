/*
 * Fresco subscriber that hands endAction a copy of the decoded bitmap, or null when the request
 * fails or yields no bitmap. Results that arrive before the data source is finished are ignored,
 * so endAction sees only the final image.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage

class SlideBitmapSubscriber(private val endAction: ((Bitmap?) -> Unit)?, private val dataSource: DataSource<CloseableReference<CloseableImage>>) : BaseBitmapDataSubscriber() {

    override fun onNewResultImpl(bitmap: Bitmap?) {
        if (dataSource.isFinished) {
            // The copy is made because Fresco recycles the pipeline's own bitmap once this
            // callback returns, and the copy outlives it.
            val newBitmap = bitmap?.let { Bitmap.createBitmap(it) }
            endAction?.invoke(newBitmap)
        }
    }

    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        endAction?.invoke(null)
    }

}
