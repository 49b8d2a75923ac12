/*
 * Stand-in for com.chauthai.overscroll:overscroll-bouncy (not served here): a RecyclerView whose
 * adapter is wrapped, as the library does, with an empty gap row before and after the items (so
 * an item's adapterPosition is its index + 1, as the app's adapters count it), without the bounce
 * at the ends; bottomGapDrawableId (the drawable shown in the over-scroll gap) is kept but, with
 * no gap, never drawn.
 */
package com.chauthai.overscroll

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewBouncy @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
	var bottomGapDrawableId: Int = 0

	override fun setAdapter(adapter: Adapter<*>?) {
		super.setAdapter(adapter?.let { GapAdapter(it) })
	}

	@Suppress("UNCHECKED_CAST")
	private class GapAdapter(val inner: Adapter<*>) : Adapter<ViewHolder>() {
		private val adapter = inner as Adapter<ViewHolder>

		init {
			adapter.registerAdapterDataObserver(object : AdapterDataObserver() {
				override fun onChanged() = notifyDataSetChanged()
				override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start + 1, count)
				override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) = notifyItemRangeChanged(start + 1, count, payload)
				override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start + 1, count)
				override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start + 1, count)
				override fun onItemRangeMoved(from: Int, to: Int, count: Int) = notifyDataSetChanged()
			})
		}

		class Gap(view: View) : ViewHolder(view)

		private fun isGap(position: Int) = position == 0 || position == itemCount - 1

		override fun getItemCount() = adapter.itemCount + 2

		override fun getItemViewType(position: Int) = if (isGap(position)) GAP else adapter.getItemViewType(position - 1)

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
			if (viewType == GAP) Gap(View(parent.context).apply { layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0) })
			else adapter.onCreateViewHolder(parent, viewType)

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			if (holder !is Gap) adapter.onBindViewHolder(holder, position - 1)
		}

		override fun onViewAttachedToWindow(holder: ViewHolder) {
			if (holder !is Gap) adapter.onViewAttachedToWindow(holder)
		}

		override fun onViewDetachedFromWindow(holder: ViewHolder) {
			if (holder !is Gap) adapter.onViewDetachedFromWindow(holder)
		}

		override fun onViewRecycled(holder: ViewHolder) {
			if (holder !is Gap) adapter.onViewRecycled(holder)
		}

		override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = adapter.onAttachedToRecyclerView(recyclerView)

		override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) = adapter.onDetachedFromRecyclerView(recyclerView)

		companion object {
			const val GAP = Int.MIN_VALUE + 7
		}
	}
}
