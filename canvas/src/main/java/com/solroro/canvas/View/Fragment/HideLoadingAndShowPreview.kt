/*
 * Hides MainActivity's loading indicator whether or not loading succeeded, then shows the picture
 * preview on the slide viewer only when a bitmap arrived.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import com.solroro.canvas.View.Activity.MainActivity

internal class HideLoadingAndShowPreview(private val fragment: SlideViewerFragment) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        (fragment.activity as MainActivity).hideLoading()

        bitmap?.let {
            fragment.showPicPreview(it)
        }
    }
}
