/*
 * Exposes a RecyclerView's horizontal scroll offset as a Property, so set turns an absolute target
 * offset into a relative scrollBy.
 */
package com.solroro.canvas.Utils.Extensions

import android.util.Property

import androidx.recyclerview.widget.RecyclerView

class ScrollXProperty(private val enableOptimizations: Boolean) : Property<RecyclerView, Int>(Int::class.java, "horizontalOffset") {
    /**
     * With optimizations on, this holds the last offset read or requested, and set reuses it
     * instead of measuring again.
     */
    private var lastKnownValue: Int? = null

    override fun get(recyclerView: RecyclerView): Int {
        val value = recyclerView.computeHorizontalScrollOffset()

        if (enableOptimizations) {
            lastKnownValue = value
        }

        return value
    }

    override fun set(recyclerView: RecyclerView, value: Int) {
        var lastValue = lastKnownValue?.takeIf { enableOptimizations }

        if (lastValue == null) {
            lastValue = get(recyclerView)
        }

        if (enableOptimizations) {
            lastKnownValue = value
        }

        // Example: cached offset 300 and target 340 scroll the list right by 40 pixels.
        recyclerView.scrollBy(
            value - lastValue,
            0
        )
    }
}
