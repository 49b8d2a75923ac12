/*
 * Shows a list of Action records as rows framed by a title row at the top and an invisible spacer
 * row at the bottom. Adapter position 0 is the header, the last position is the footer, and
 * position p binds items[p - 1]. onCreateViewHolder fixes every size from the screen height and
 * Utils scaling once per holder, while onBindViewHolder fills in text, thumbnails and click
 * handling. Callers append data with addItems and set clickListener; addItems only changes the
 * list, so sending the change notification is left to the caller.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.Model.DataModels.Action
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

class StageFeedAdapter(
        val items: ArrayList<Action>,
        val title: String,
        val context: Context
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Item rows use the default view type 0 from RecyclerView.Adapter.getItemViewType, so
         * these two values never collide with it.
         */
        val HEADER_VIEW_TYPE = 3333
        val FOOTER_VIEW_TYPE = 4444
    }

    /**
     * Receives the index into items, which is the adapter position minus one, not the adapter
     * position itself.
     */
    var clickListener: ((Int) -> Unit)? = null
    /**
     * Decode target for both thumbnails: a square 80% of the screen height on each side, so a 1000
     * px tall screen asks Fresco for about 800 x 800.
     */
    var options = ResizeOptions(
        Math.round(Utils.getScreenHeight() * 0.8f),
        Math.round(Utils.getScreenHeight() * 0.8f)
    )

    /**
     * items is the same list object passed to the constructor, so the caller's list grows too.
     */
    fun addItems(newItems: ArrayList<Action>) {
        this.items.addAll(newItems)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The footer reuses the header layout and the same padding and text size so it takes the
        // same height, but its text and line are hidden, leaving blank space at the end of the
        // list.
        if (viewType == FOOTER_VIEW_TYPE) {
            val footer = LayoutInflater.from(context).inflate(R.layout.item_feed_header, parent, false)
            val footerHolder = ViewHolderHeader(footer)
            footerHolder.itemsContainer.setPadding(
                Utils.calculateMinWidthScaledValue(62),
                Utils.calculateMinWidthScaledValue(86),
                0,
                Utils.calculateMinWidthScaledValue(31)
            )
            (footerHolder.text.layoutParams as LinearLayout.LayoutParams).marginStart =
                Utils.calculateMinWidthScaledValue(71)
            footerHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(49f))
            footerHolder.line.layoutParams.width = Math.round(Utils.calculateMinWidthScaledValue(7.8f))
            footerHolder.text.visibility = View.INVISIBLE
            footerHolder.line.visibility = View.INVISIBLE
            return footerHolder
        }
        if (viewType == HEADER_VIEW_TYPE) {
            val header = LayoutInflater.from(context).inflate(R.layout.item_feed_header, parent, false)
            val headerHolder = ViewHolderHeader(header)
            headerHolder.itemsContainer.setPadding(
                Utils.calculateMinWidthScaledValue(62),
                Utils.calculateMinWidthScaledValue(86),
                0,
                Utils.calculateMinWidthScaledValue(31)
            )
            (headerHolder.text.layoutParams as LinearLayout.LayoutParams).marginStart =
                Utils.calculateMinWidthScaledValue(71)
            headerHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(49f))
            headerHolder.line.layoutParams.width = Math.round(Utils.calculateMinWidthScaledValue(7.8f))
            return headerHolder
        }
        val view = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false)
        val itemHolder = ViewHolder(view)
        // Each thumbnail is a square 39.4% of the screen height, so a 1000 px tall screen gives
        // 394 px.
        itemHolder.image.layoutParams.width = Math.round(Utils.getScreenHeight() * 0.394f)
        itemHolder.image.layoutParams.height = Math.round(Utils.getScreenHeight() * 0.394f)
        val margin: Int = Utils.calculateMinWidthScaledValue(65)
        (itemHolder.itemsContainer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = margin
        (itemHolder.itemsContainer.layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
        (itemHolder.image.layoutParams as LinearLayout.LayoutParams).bottomMargin = margin
        itemHolder.image2.layoutParams.width = Math.round(Utils.getScreenHeight() * 0.394f)
        itemHolder.image2.layoutParams.height = Math.round(Utils.getScreenHeight() * 0.394f)
        (itemHolder.image2.layoutParams as LinearLayout.LayoutParams).bottomMargin = margin
        (itemHolder.image2.layoutParams as LinearLayout.LayoutParams).leftMargin =
            Utils.calculateMinWidthScaledValue(20)
        (itemHolder.textsContainer.layoutParams as LinearLayout.LayoutParams).leftMargin =
            Utils.calculateMinWidthScaledValue(59)
        (itemHolder.textsContainer.layoutParams as LinearLayout.LayoutParams).bottomMargin =
            Utils.calculateMinWidthScaledValue(88)
        itemHolder.textHeader.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            Utils.calculateMinWidthScaledValue(52f)
        )
        itemHolder.textBody.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            Utils.calculateMinWidthScaledValue(47f)
        )
        (itemHolder.textBody.layoutParams as LinearLayout.LayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(36)
        itemHolder.textAction.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            Utils.calculateMinWidthScaledValue(47f)
        )
        (itemHolder.textAction.layoutParams as LinearLayout.LayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(34)
        // Width one row needs for both thumbnails, their margins and the text's left margin. With
        // a height of 1000 and a scale of 1, that is 394 * 2 + 130 + 20 + 59 = 997.
        val singleRowWidth =
            Math.round(Utils.getScreenHeight() * 0.394f) * 2 + 2 * margin + Utils.calculateMinWidthScaledValue(
                20
            ) + Utils.calculateMinWidthScaledValue(59)
        // On a wide screen, 2000 px wide for example, 997 < 1200, so the text block gets a fixed
        // 800 px width. Otherwise it keeps its layout width and gets an end margin instead.
        if (singleRowWidth < Utils.getScreenWidth() * 0.6f) {
            (itemHolder.textsContainer.layoutParams as LinearLayout.LayoutParams).width =
                Math.round(Utils.getScreenWidth() * 0.4f)
        } else (itemHolder.textsContainer.layoutParams as LinearLayout.LayoutParams).marginEnd = margin
        return itemHolder
    }

    /**
     * The two extra rows are the header and the footer, so an empty list still shows two rows.
     */
    override fun getItemCount() = items.size + 2

    override fun getItemViewType(position: Int): Int {
        if (position == 0) return HEADER_VIEW_TYPE
        // Positions between the ends fall through to the default type 0, which onCreateViewHolder
        // treats as an item row.
        return if (position == itemCount - 1) FOOTER_VIEW_TYPE else super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer is bound with the title as well, but its text was made invisible when the
        // holder was created.
        if (position == 0 || position == itemCount - 1) {
            val headerHolder = holder as ViewHolderHeader
            headerHolder.text.text = title
            return
        }
        val h = holder as ViewHolder
        // The overlay is shown on even adapter positions. Position 2 is items[1], so every second
        // action, starting from the second one, is covered.
        h.whiteOverlay.visibility =
            if (position % 2 == 0) View.VISIBLE else View.GONE
        val item = items[position - 1]

        // Loads only when a first thumbnail exists and its URL is not empty. The grey placeholder
        // set in ViewHolder shows until the image arrives.
        if (item.thumbnails.size > 0 && item.thumbnails[0].url != "") {
            val request =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnails[0].url))
                    .setResizeOptions(options)
                    .build()
            h.image.setImageRequest(request)
        } else h.image.setImageURI(null as Uri?)
        // A second image appears only when a second thumbnail has a URL; otherwise image2 is
        // removed from the layout and the row shows a single image.
        if (item.thumbnails.size > 1 && item.thumbnails[1].url != "") {
            val request =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnails[1].url))
                    .setResizeOptions(options)
                    .build()
            h.image2.setImageRequest(request)
            h.image2.visibility = View.VISIBLE
        } else h.image2.visibility = View.GONE
        h.textHeader.text = item.title
        h.textBody.text = item.secondaryTitle
        h.textAction.text = item.actionButton
        // The lambda keeps this bind's position and reads clickListener when the click happens, so
        // a listener assigned after binding is still called.
        h.itemsContainer.setOnClickListener { clickListener?.invoke(position - 1) }
    }

    /**
     * The id is the adapter position, so a given position always reports the same id, whichever
     * item sits there.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Holds the views of an action row from item_feed, looked up once per holder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background: View = view.findViewById(R.id.background)
        val image: SimpleDraweeView = view.findViewById(R.id.image1)
        val image2: SimpleDraweeView = view.findViewById(R.id.image2)
        val textsContainer: LinearLayout = view.findViewById(R.id.texts_container)
        val textHeader: TextView = view.findViewById(R.id.text_header)
        val textBody: TextView = view.findViewById(R.id.text_body)
        val textAction: TextView = view.findViewById(R.id.text_action)
        val whiteOverlay: View = view.findViewById(R.id.white_overlay)
        val itemsContainer: LinearLayout = view.findViewById(R.id.items_container)

        init {
            // Both images show a flat grey colour until a request loads or when none is set.
            image.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
            image2.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
        }
    }

    /**
     * Holds the views of item_feed_header, used for both the header row and the footer row.
     */
    class ViewHolderHeader(view: View) : RecyclerView.ViewHolder(view) {
        val line: View = view.findViewById(R.id.line)
        val text: TextView = view.findViewById(R.id.text)
        val itemsContainer: LinearLayout = view.findViewById(R.id.items_container)
    }
}
