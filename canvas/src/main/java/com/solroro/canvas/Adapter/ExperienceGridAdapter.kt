/*
 * Shows Experience entries in a RecyclerView grid, where a null entry in `items` is a slot rather
 * than an item: it hosts the shared `firstItemView` or, when that is absent, becomes an invisible
 * spacer `mFirstElementHeight` tall. For real items, `type` decides which thumbnail URL is loaded.
 * Selection lives in each Experience's own selected flag plus `currentSelectedPosition`, both
 * updated by `selectItemAtPosition`. Click handlers are attached when a row reaches the window and
 * removed when it leaves. The attached RecyclerView is kept so its side padding can be offset for
 * the slot view.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.Experience
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

class ExperienceGridAdapter(val items: ArrayList<Experience?>, val context: Context, val type: ExperienceGridType) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    var options = ResizeOptions(Math.round(Utils.screenWidth * 0.8.toFloat()), Math.round(Utils.screenWidth * 0.8.toFloat()))
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; when null, the
     * slot view gets zero margins.
     */
    var currentRecyclerView: androidx.recyclerview.widget.RecyclerView? = null
    /**
     * Height given to the invisible spacer row when a null slot has no `firstItemView`; stays 0
     * until `setFirstElementHeight` is called.
     */
    private var mFirstElementHeight = 0

    fun setFirstElementHeight(height: Int) {
        mFirstElementHeight = height
    }


    enum class ExperienceGridType {
        group,
        paper
    }

    /**
     * Moved into the container of whichever holder binds a null slot.
     */
    var firstItemView: View? = null
    var spanCount = 0
    /**
     * Holds the last positive image height seen on a paper click.
     */
    var holderHeight = 0
    /**
     * Called when an item that is already selected is tapped again, before the selection is
     * re-applied.
     */
    var selectedItemClickListener: ((Int) -> Unit)? = null
    var itemClickListener: ((Int) -> Unit)? = null

    /**
     * -1 means nothing has been selected yet.
     */
    private var currentSelectedPosition = -1

    /**
     * An index of -1 or one past the end throws, and the catch turns that into null; a null slot
     * also yields null.
     */
    fun getSelectedItem(): Experience? {
        return try {
            items[currentSelectedPosition]
        } catch (e: Exception) {
            null
        }

    }

    /**
     * One layout serves both real items and null slots; onBindViewHolder decides what is visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder { // create a new view
        val view = LayoutInflater.from(context).inflate(R.layout.item_exp_group_grid, parent, false)
        val vh = ViewHolder(view)
        return vh
    }

    /**
     * Appends without any notify call, so the caller has to tell the RecyclerView about the new
     * range.
     */
    fun addItems(newItems: ArrayList<Experience?>) {
        items.addAll(newItems)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {

        val item = items.get(position)
        if (item != null) {
            val holder = holder as ViewHolder
            holder.imageView.setAspectRatio(1.0f)

            var imageURL: String?
            if (type === ExperienceGridType.group) {
                imageURL = item.thumbnail
            } else if (item.params?.paperThumbnail != null && item.params?.paperThumbnail != "") {
                imageURL = item.params.paperThumbnail
            } else {
                imageURL = item.thumbnail
            }

            val request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageURL))
                    .build()

            holder.imageView.tag = imageURL
            holder.imageView.setImageRequest(request)
            holder.textView.text = item.shortName
            holder.textView.visibility = View.VISIBLE
            holder.imageView.visibility = View.VISIBLE
            holder.rootLt.visibility = View.VISIBLE
            val lp: ViewGroup.MarginLayoutParams = holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams
            // A recycled holder may still carry the spacer height from the null-slot branch, so
            // the height is reset here.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.rootLt.layoutParams = lp
            if (item.isSelected) {
                holder.imageSelected.visibility = View.VISIBLE
            } else {
                holder.imageSelected.visibility = View.GONE
            }

            // A recycled holder may have hosted `firstItemView`; clearing the container stops it
            // from showing over a real item.
            holder.firstItemContainer.removeAllViews()

        } else {
            val holder = holder as ViewHolder
            holder.textView.visibility = View.INVISIBLE
            holder.imageView.visibility = View.INVISIBLE

            if (firstItemView != null) {
                // A View can have only one parent, and addView throws if it still has one, so the
                // view is first taken from the holder that showed it before.
                if (firstItemView!!.getParent() != null) {
                    (firstItemView!!.getParent() as ViewGroup).removeView(firstItemView)
                }
                holder.firstItemContainer.addView(firstItemView)

                val param: ViewGroup.MarginLayoutParams = firstItemView?.layoutParams as (ViewGroup.MarginLayoutParams)
                // The negative margins cancel the RecyclerView padding so the view spans its full
                // width. For example, paddingLeft 16 gives leftMargin -16. This assumes
                // `firstItemView` already has MarginLayoutParams.
                val calculatedMarginLeft = -(currentRecyclerView?.paddingLeft ?: 0)
                param.leftMargin = calculatedMarginLeft
                val calculatedMarginRight = -(currentRecyclerView?.paddingRight ?: 0)
                param.rightMargin = calculatedMarginRight
                param.width = ViewGroup.MarginLayoutParams.MATCH_PARENT
                firstItemView?.setLayoutParams(param)
            } else {
                // Without a slot view the row stays invisible but keeps `mFirstElementHeight` of
                // space.
                holder.rootLt.visibility = View.INVISIBLE
                val lp: ViewGroup.MarginLayoutParams = holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams
                lp.height = mFirstElementHeight
                holder.rootLt.layoutParams = lp
            }
        }
    }

    /**
     * Every selected item is cleared and redrawn, then only `position` is flagged. If that entry
     * is null, no flag is set, but `currentSelectedPosition` still moves. An out-of-range position
     * throws.
     */
    fun selectItemAtPosition(position: Int) {
        var i = 0
        for (exper in items) {
            if (exper != null && exper.isSelected) {
                exper.isSelected = (false)
                notifyItemChanged(i)
            }
            i++
        }
        val exper = items[position]
        exper?.isSelected = (true)
        currentSelectedPosition = position
        notifyItemChanged(position)
    }

    override fun onViewAttachedToWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The position is read once, at attach time, and the click handler uses that captured
        // value.
        val position = holder.adapterPosition
        (holder as ViewHolder).rootLt.setOnClickListener {
            // Taps on position 0 are ignored.
            if (position != 0) {
                if (type == ExperienceGridType.paper) {
                    val exp = items[position]
                    if (exp != null && exp.isSelected) {
                        selectedItemClickListener?.invoke(position)
                    }
                    val holder = holder as ViewHolder
                    // An unmeasured image reports 0, so only a positive height replaces
                    // `holderHeight`.
                    if (holder.imageView.height > 0) {
                        holderHeight = holder.imageView.height
                    }
                    // This runs after the re-tap check above, so that check sees the selection
                    // state from before this tap.
                    selectItemAtPosition(position)
                }
                itemClickListener?.invoke(position)
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        (holder as ViewHolder).rootLt.setOnClickListener(null)
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    /**
     * Ids equal positions, so an item's id changes when the list shifts.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val imageView: SimpleDraweeView
        val textView: TextView
        val rootLt: View
        val imageSelected: View
        val firstItemContainer: FrameLayout
        init {
            imageView = view.findViewById(R.id.image) as SimpleDraweeView
            textView = view.findViewById(R.id.text) as TextView
            rootLt = view.findViewById(R.id.root_lt) as View
            imageSelected = view.findViewById(R.id.image_selected) as View
            firstItemContainer = view.findViewById(R.id.first_item_container) as FrameLayout
            // A flat colour shows until each image has loaded.
            imageView.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
        }
    }
}
