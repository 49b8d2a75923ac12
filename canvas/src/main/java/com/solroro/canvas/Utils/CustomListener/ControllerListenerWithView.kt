/*
 * Base Fresco controller listener for subclasses that need the target view. The view is held
 * weakly, so view returns null once the view has been garbage collected.
 */
package com.solroro.canvas.Utils.CustomListener

import android.view.View
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import java.lang.ref.WeakReference

open class ControllerListenerWithView(view: View) : BaseControllerListener<ImageInfo>() {
    private val mViewReference: WeakReference<View?> = WeakReference(view)
    val view: View?
        get() = mViewReference.get()
}
