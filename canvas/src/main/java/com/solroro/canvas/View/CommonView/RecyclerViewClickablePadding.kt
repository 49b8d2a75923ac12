/*
 * Adds tap detection on top of the bouncy RecyclerView's touch handling. A press that stays within
 * the system touch slop is reported to clickCallback with the up event, while scrolling works as
 * usual.
 */
package com.solroro.canvas.View.CommonView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import com.chauthai.overscroll.RecyclerViewBouncy

class RecyclerViewClickablePadding @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerViewBouncy(context, attrs, defStyleAttr) {
    private val delta = ViewConfiguration.get(context).scaledTouchSlop

    private var downX: Int = 0
    private var downY: Int = 0
    private var isValid: Boolean = false

    var clickCallback: ((e: MotionEvent) -> Unit)? = null

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // Super runs first and its result is returned unchanged, so scrolling and overscroll are
        // unaffected.
        val result = super.onTouchEvent(e)

        if (e != null) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX.toInt()
                    downY = e.rawY.toInt()
                    isValid = true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Raw screen coordinates stay put while the list scrolls. With slop 8 and a
                    // press at x 100, reaching 109 cancels the tap for the rest of the gesture.
                    if (Math.abs(e.rawX - downX) > delta || Math.abs(e.rawY - downY) > delta) {
                        isValid = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isValid && Math.abs(e.getRawX() - downX) < delta && Math.abs(e.getRawY() - downY) < delta) {
                        clickCallback?.invoke(e)
                    }
                }
            }
        }

        return result
    }
}
