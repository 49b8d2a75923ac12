/*
 * Shows one image from a URL in a zoomable photo view, as one page of a fullscreen horizontal
 * gallery. The caller sets url, and optionally parentBaseFragment and scaleListener, after newInstance
 * and before the view is created, because onCreateView reads url once to build the Fresco
 * controller. When the image finishes loading, its size is passed to the photo view. Each scale
 * change is reported to scaleListener at once, and again 200 ms after the last change. Back
 * presses are passed on to parentBaseFragment.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.solroro.canvas.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo

import me.relex.photodraweeview.PhotoDraweeView

class FullscreenHorizontalGalleryItemFragment: Fragment(), BaseFragment {

    // Kept in the arguments, so a page that the system recreates still has its url.
    var url: String
        get() = arguments?.getString("url") ?: ""
        set(value) { arguments = (arguments ?: Bundle()).apply { putString("url", value) } }
    var parentBaseFragment: BaseFragment? = null

    companion object {
        val TAG = FullscreenHorizontalGalleryItemFragment::class.java.simpleName

        /**
         * Takes no arguments: url, which goes into the arguments bundle, and the listeners, which
         * are plain properties, must be set by hand on each new instance.
         */
        fun newInstance() : FullscreenHorizontalGalleryItemFragment {
            val fragment = FullscreenHorizontalGalleryItemFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.item_fullscreen_horizontal_gallery, container, false)
        photoView = rootView.findViewById(R.id.photo_view)
        // Passing the view's old controller lets Fresco reuse it instead of starting from nothing.
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(Uri.parse(url))
            .setOldController(photoView.controller)
            .setControllerListener(object: BaseControllerListener<ImageInfo>(){
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    if (imageInfo == null || photoView == null) {
                        return
                    }

                    // The photo view gets the decoded width and height so its zooming works on the
                    // real image dimensions.
                    photoView.update(imageInfo.width, imageInfo.height)
                }
            })
            .build()
        photoView.setController(controller)

        var handler = Handler()
        photoView.setOnScaleChangeListener { scaleFactor, focusX, focusY ->
            scaleListener?.let { scaleListener ->
                scaleListener(photoView.scale)
            }
            // report the scale again once scaling has paused
            handler.removeCallbacksAndMessages(null)
            // Clearing pending posts first means only the last change in a burst gets the delayed
            // report: changes at 0, 50 and 100 ms give one delayed call near 300 ms.
            handler.postDelayed(scaleRunnable, 200)
        }
        return rootView
    }

    override fun onBackPressed(): Boolean {
        // Returns false when no parent is set, so the back press is not handled here.
        return parentBaseFragment?.onBackPressed() ?: false
    }
    lateinit var rootView: View
    lateinit var photoView: PhotoDraweeView
    var scaleListener: ((scale: Float)->Unit)? = null
    /**
     * Reads photoView when it runs, so it may only run after onCreateView has set photoView; the
     * scale listener is the only place that posts it.
     */
    var scaleRunnable = Runnable {
        scaleListener?.let { it(photoView.scale) }
    }
}
