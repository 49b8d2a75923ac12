/*
 * A movement method that makes ClickableSpan regions in a TextView respond to taps without
 * allowing free text selection. A touch down highlights the span under the finger by selecting its
 * range, and the touch up runs its onClick. Touches that land outside any span clear the selection
 * and are left unhandled.
 */
package com.solroro.studio.utils

import android.text.Selection
import android.text.Spannable
import android.text.method.BaseMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

class ClickableMovementMethod : BaseMovementMethod() {

    companion object {
        private var sInstance: ClickableMovementMethod? = null
        /**
         * Created on first access and reused afterwards.
         */
        val instance: ClickableMovementMethod
            get() {
                if (sInstance == null) {
                    sInstance = ClickableMovementMethod()
                }
                return sInstance!!
            }
    }

    override fun initialize(widget: TextView, text: Spannable) {
        Selection.removeSelection(text)
    }

    override fun canSelectArbitrarily() = false

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            val x = (event.x ).toInt()
            val y = (event.y ).toInt()

            // Turns view coordinates into layout coordinates by removing padding and adding
            // scroll: y 120, top padding 20 and scrollY 300 give 400.
            val left = x - widget.totalPaddingLeft
            val top = y - widget.totalPaddingTop
            val right = left + widget.scrollX
            val bottom = top + widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(bottom)
            val offset = layout.getOffsetForHorizontal(line, right.toFloat())
            val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
            if (links.isNotEmpty()) {
                // Only the first span found at the offset is used.
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget)
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]))
                }
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }
        return false
    }
}
