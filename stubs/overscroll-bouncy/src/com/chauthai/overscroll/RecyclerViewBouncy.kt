/*
 * Stand-in for com.chauthai.overscroll:overscroll-bouncy (not served here): a plain RecyclerView
 * without the bounce at the ends; bottomGapDrawableId (the drawable shown in the over-scroll gap)
 * is kept but, with no gap, never drawn.
 */
package com.chauthai.overscroll

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewBouncy @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
	var bottomGapDrawableId: Int = 0
}
