/*
 * Keeps a dialog's content sized to the part of the window that is actually visible. Whenever a
 * global layout pass reports a change, the first child of the dialog's content container gets the
 * visible display frame's height as its layout height. addListener and removeListener must be
 * called on the same instance, because the single listener object it holds is what gets registered
 * and removed.
 */
package com.solroro.canvas.Utils.Common

import android.app.Dialog
import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

// Resizes the dialog's content view to the visible window area, e.g. when the keyboard is shown.
class AndroidBug5497Workaround(dialog: Dialog) {
    private val contentContainer: ViewGroup = dialog.findViewById(android.R.id.content)

    // The first child of the content container.
    private val rootView = contentContainer.getChildAt(0)
    /**
     * The cast assumes the child sits in a FrameLayout; any other params type throws when the
     * object is constructed.
     */
    private val rootViewLayout = rootView.layoutParams as FrameLayout.LayoutParams

    // The view tree observer of the root view, read on each call: one taken before the views are
    // attached is merged into the window's observer and then dead.
    private val viewTreeObserver get() = rootView.viewTreeObserver

    private val listener = ViewTreeObserver.OnGlobalLayoutListener { possiblyResizeChildOfContent() }

    // The visible display frame of the window.
    private val contentAreaOfWindowBounds = Rect()

    // The last applied visible height.
    private var usableHeightPrevious = 0

    fun addListener() {
        // add the global layout listener
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    fun removeListener() {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    private fun possiblyResizeChildOfContent() {
        contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds)
        val usableHeightNow = contentAreaOfWindowBounds.height()
        // requestLayout triggers another global layout pass, so this comparison is what stops the
        // listener from resizing again and again.
        if (usableHeightNow != usableHeightPrevious) {
            rootViewLayout.height = usableHeightNow
            // Lays out at once with the frame's left, right and bottom and a top of zero, before
            // the requested pass runs.
            rootView.layout(
                contentAreaOfWindowBounds.left,
                0,
                contentAreaOfWindowBounds.right,
                contentAreaOfWindowBounds.bottom
            )
            rootView.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }
}
