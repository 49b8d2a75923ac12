/*
 * Movement method that opens ClickableSpans on tap but, unlike LinkMovementMethod, does not make
 * the text scroll or take focus.
 */
package com.solroro.canvas.Utils.Common

import android.text.Selection
import android.text.Spannable
import android.text.method.BaseMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A single shared instance serves every TextView. On each down or up touch, the point is turned
 * into a character offset and the first ClickableSpan there is used: a down selects it as a
 * highlight and an up clicks it, while other touches clear the selection.
 */
class ClickableMovementMethod : BaseMovementMethod() {

    companion object {
        private val instance = ClickableMovementMethod()

        @JvmStatic
        fun getInstance(): ClickableMovementMethod = instance
    }

    override fun canSelectArbitrarily(): Boolean = false

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Subtracting padding and adding scroll gives layout coordinates; a touch at x 50 with
            // 10 padding and no scroll is layout x 40.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            // Without a layout there is nothing to hit-test, so the event is left unhandled.
            val layout = widget.layout ?: return false
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
            if (links.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) links[0].onClick(widget)
                else Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]))
                return true
            }
            // A down or up away from every span drops any highlight left by an earlier down.
            Selection.removeSelection(buffer)
        }
        return false
    }
}
