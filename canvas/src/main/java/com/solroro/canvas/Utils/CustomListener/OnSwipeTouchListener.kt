/*
 * Touch listener that tells a tap from a swipe: a tap calls onClick, a swipe calls nothing. It
 * does not consume the events, so a scrolling parent still gets the swipe.
 */
package com.solroro.canvas.Utils.CustomListener

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onClick()
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return false
    }

    open fun onClick() {}
}
