/*
 * Shows feed items as image cards with an optional title and tagline, and reports when the images
 * bound so far have loaded. While itemsPreloadedCallback is set, each bind restarts a 300 ms timer
 * and, for an item with an image url, raises a limit, and each final image set or failed load
 * raises a count. The callback fires when the
 * timer runs with the count already at the limit, or on any later load after that. Click listeners
 * exist only while a cell is attached to the window.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.FeedItem
import com.solroro.canvas.R
import com.solroro.canvas.Utils.CustomListener.ControllerListenerWithView
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

class ExperienceFeedAdapter(
    val items: ArrayList<FeedItem>,
    val context: Context
) :
    RecyclerView.Adapter<ExperienceFeedAdapter.ViewHolder>() {


    /**
     * Read in onCreateViewHolder and onBindViewHolder, so it must be set before cells are created;
     * when false, titles stay hidden and images start transparent and fade in.
     */
    var isMainHomeFeed = false

    var itemClickListener: ((Int) -> Unit)? = null

    /**
     * The limit counts binds of items with an image url made while a preload callback is set, and
     * the count counts final images set or failed; clearItems zeroes both.
     */
    private var itemsPreloadLimit = 0
    private var itemsPreloadedCount = 0

    /**
     * Because canCheckImage is never cleared, each image that finishes after the timer has run,
     * with the count at or above the limit, invokes this again.
     */
    var itemsPreloadedCallback: (() -> Unit)? = null

    /**
     * Decodes images at most at 80% of the screen width on each side, e.g. 864 by 864 pixels on a
     * 1080-pixel-wide screen.
     */
    var options = ResizeOptions(
        Math.round(Utils.getScreenWidth() * 0.8F),
        Math.round(Utils.getScreenWidth() * 0.8F)
    )

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.image)
        val rootLt: View = view.findViewById(R.id.root_lt)
        val titleContainer: View = view.findViewById(R.id.title_container)
        val taglineContainer: View = view.findViewById(R.id.tagline_container)
        val taglineText: TextView = view.findViewById(R.id.tagline_text)
        val taglineBullet: View = view.findViewById(R.id.tagline_bullet)
        val titleText: TextView = view.findViewById(R.id.title_text)

        init {
            image.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
            // A zero fade duration stops Fresco's own cross-fade, so the alpha animation in the
            // listener is the only fade.
            image.hierarchy.fadeDuration = 0
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val viewHolder = ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.item_exp_feed_full_card_image, parent, false)
        )
        if (!isMainHomeFeed)
            viewHolder.image.alpha = 0f
        return viewHolder

    }

    /**
     * Zeroes the preload counters so a new round counts from scratch; like addItems, it does not
     * notify the RecyclerView.
     */
    fun clearItems() {
        items.clear()
        itemsPreloadedCount = 0
        itemsPreloadLimit = 0
    }

    fun addItems(newItems: ArrayList<FeedItem>) {
        items.addAll(newItems)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Stays false until checkRunnable first runs, so images loading during the initial burst of
     * binds cannot fire the callback early.
     */
    var canCheckImage = false
    val handler = Handler()

    // Runs once binding has settled; fires the preload callback if every bound image has already loaded.
    var checkRunnable = Runnable {
        canCheckImage = true
        if (itemsPreloadedCount >= itemsPreloadLimit) {
            itemsPreloadedCallback?.invoke()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Each bind restarts the timer, and each bind of an item with an image url raises the limit, since
        // removeCallbacksAndMessages(null) drops every pending post on this handler; e.g. four
        // binds 50 ms apart yield one check about 300 ms after the last, with a limit of 4.
        if (itemsPreloadedCallback != null) {
            if (items[position].uiElement.params.url != null) itemsPreloadLimit++
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(checkRunnable, 300)
        }

        val item = items[position]

        // Items without an image url leave the recycled holder's image and texts as they were.
        if (item.uiElement.params.url != null) {

            holder.image.aspectRatio = item.uiElement.aspectRatio.toFloat()

            val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(item.uiElement.params.url))
                .setResizeOptions(options)
                .build()
            val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(FeedImageControllerListener(holder.image))
                .build()

            // A new controller per bind ties the load listener to this holder's image view.
            holder.image.controller = controller

            if (!isMainHomeFeed) {
                holder.titleContainer.visibility = View.GONE
            } else {
                if (item.uiElement.title == null || item.uiElement.title == "")
                    holder.titleContainer.visibility = View.GONE
                else {
                    holder.titleContainer.visibility = View.VISIBLE
                    Utils.setTextViewHTML(
                        context,
                        holder.titleText,
                        HtmlCompat.fromHtml(item.uiElement.title, 0)
                    )
                    if (item.uiElement.tagline == null || item.uiElement.tagline == "") {
                        holder.taglineContainer.visibility = View.GONE
                    } else {
                        holder.taglineContainer.visibility = View.VISIBLE
                        holder.taglineText.text = item.uiElement.tagline
                        if (item.uiElement.taglineBulletColor == null || item.uiElement.taglineBulletColor == "")
                            holder.taglineBullet.setBackgroundColor(Color.parseColor("#E23864"))
                        else
                            try {
                                holder.taglineBullet.setBackgroundColor(
                                    Color.parseColor(
                                        item.uiElement.taglineBulletColor
                                    )
                                )
                            } catch (e: Exception) {
                                holder.taglineBullet.setBackgroundColor(Color.parseColor("#E23864"))
                            }
                    }
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val position = holder.adapterPosition - 1
        val item = items[position]

        // Set on attach and cleared on detach, so only cells in the window respond to taps.
        holder.rootLt.setOnClickListener {
            itemClickListener?.invoke(position)
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.rootLt.setOnClickListener(null)
    }

    var currentRecyclerView: RecyclerView? = null
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    inner class FeedImageControllerListener constructor(view: View) :
        ControllerListenerWithView(view) {
        override fun onFailure(id: String, throwable: Throwable) {
            itemsPreloadedCount++
            if (canCheckImage && itemsPreloadedCount >= itemsPreloadLimit) {
                itemsPreloadedCallback?.invoke()
            }
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            itemsPreloadedCount++
            if (canCheckImage && itemsPreloadedCount >= itemsPreloadLimit) {
                itemsPreloadedCallback?.invoke()
            }
            // Outside the main home feed, a transparent image fades to full opacity over 500 ms
            // once it has loaded.
            if (!isMainHomeFeed && view?.alpha != 1f) {
                view?.animate()?.alpha(1f)?.setDuration(500)
            }
        }
    }


}
