/*
 * Fresco animation listener that plays an animation through once and then runs onStopAction.
 */
package com.solroro.canvas.Utils.CustomListener

import android.util.Log
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.fresco.animation.drawable.AnimationListener

class CustomAnimationListener(var onStopAction: (() -> Unit)?) : AnimationListener {
    override fun onAnimationStart(drawable: AnimatedDrawable2) {}

    override fun onAnimationFrame(drawable: AnimatedDrawable2, frameNumber: Int) {
        // frameNumber is zero-based, so with 10 frames the stop comes at frame 9, the last one,
        // and leads to onAnimationStop.
        if (drawable != null && frameNumber == drawable.frameCount - 1) {
            // Stop on the last frame so that onAnimationStop is called
            Log.v("animation_bug", "calling animation end")
            drawable.stop()
        }
    }

    override fun onAnimationStop(drawable: AnimatedDrawable2) {
        Log.v("animation_bug", "animation ended in listener")
        onStopAction?.invoke()
        // Cleared after running so the action fires at most once, even if the drawable stops
        // again.
        onStopAction = null
    }

    override fun onAnimationReset(drawable: AnimatedDrawable2) {}

    override fun onAnimationRepeat(drawable: AnimatedDrawable2) {}
}
