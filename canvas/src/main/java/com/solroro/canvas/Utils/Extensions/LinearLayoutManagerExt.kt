/*
 * Looks up the view one position after the given position.
 */
package com.solroro.canvas.Utils.Extensions

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

fun LinearLayoutManager.findViewByIncrementedPosition(position: Int): View? {
    return findViewByPosition(position + 1)
}
