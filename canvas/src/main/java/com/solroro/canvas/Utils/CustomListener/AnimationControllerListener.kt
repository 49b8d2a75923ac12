/*
 * Fresco controller listener that attaches the given animation listener to the final image when it
 * is an AnimatedDrawable2. destroy detaches it from the drawable and drops the listener reference,
 * so neither keeps the other reachable through this object.
 */
package com.solroro.canvas.Utils.CustomListener

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo

class AnimationControllerListener(var animationEndListener: CustomAnimationListener?) : BaseControllerListener<ImageInfo>() {
    var animatedDrawable: AnimatedDrawable2? = null
    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
        if (animatable != null && animatable is AnimatedDrawable2) {
            animatedDrawable = animatable
            animatedDrawable!!.setAnimationListener(animationEndListener)
        }
    }

    fun destroy(){
        animatedDrawable?.setAnimationListener(null)
        animationEndListener = null
    }
}
