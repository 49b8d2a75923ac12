/*
 * Scrolls the experience page's horizontal gallery to the chosen image and fades its overlay to
 * transparent over 500 ms.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

// GalleryScrollCallback: scrolls gallery to image and fades out the overlay
internal object GalleryScrollCallback : (Fragment, Int) -> Unit {
    override fun invoke(fragment: Fragment, imageIndex: Int) {
        val pageFragment = fragment.activity?.supportFragmentManager
            ?.fragments?.lastOrNull { it.tag == ExpPageFragment.TAG }
        if (pageFragment is ExpPageFragment) {
            // A null gallery view or recycler skips only the scroll; the fade still runs.
            pageFragment.horizontalGalleryView?.recyclerView?.smoothScrollToPosition(imageIndex)
            pageFragment.overlayView.animate()
                .alpha(0f)
                .setDuration(500)
        }
    }
}
