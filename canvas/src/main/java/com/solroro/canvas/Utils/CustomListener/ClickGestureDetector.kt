/*
 * Passes confirmed single taps to clickListener; GestureDetector reports these only after ruling
 * out a double tap. The tap is always reported as handled.
 */
package com.solroro.canvas.Utils.CustomListener

import android.view.GestureDetector
import android.view.MotionEvent

class ClickGestureDetector(
    val clickListener: (MotionEvent) -> Unit
) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
        event?.let {
            clickListener(it)
        }
        return true
    }
}
