/*
 * Runs as each slide image finishes loading, one at a time. It stores the bitmap on its slide,
 * with null on failure, and counts it as downloaded.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import com.solroro.canvas.Adapter.SlideAdapter

internal class SlideImageLoadedCallback(private val slide: SlideAdapter.Slide, private val fragment: SlideViewerFragment) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        slide.bitmap = bitmap
        fragment.arImagesDownloaded++

        if (fragment.arImagesCount == fragment.arImagesDownloaded) {
            fragment.addItemsToAdapter(fragment.slides)
        } else {
            fragment.loadSlidesQueue.removeAt(0)
            fragment.tryLoadImage(fragment.loadSlidesQueue.first())
        }
    }
}
