/*
 * Feeds a horizontal strip of remote images into a RecyclerView, loading each one through Fresco
 * into a thumbnail of fixed size. Callers append ImageUrlWithAspect entries. onBindViewHolder then
 * sizes the cell, sets its edge margins by position, swaps in a placeholder and attaches a new
 * Fresco controller for the entry's URL. A tap hands the image view and its URL to
 * onclickListener, and the adapter keeps the RecyclerView it is attached to until it is detached.
 */
package com.solroro.canvas.Adapter

import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import kotlin.math.roundToInt

class PaperBackgroundsAdapter(var activity: AppCompatActivity) : RecyclerView.Adapter<PaperBackgroundsAdapter.ViewHolder>() {
    /**
     * Called with the tapped image view and its URL; while it is null, taps do nothing.
     */
    var onclickListener : ((View, String) -> Unit) ?= null
    private val items = ArrayList<ImageUrlWithAspect>()

    /**
     * Both bounds are the screen width, so Fresco decodes each image down to fit a square of
     * screen width before display.
     */
    var options = ResizeOptions(Utils.screenWidth, Utils.screenWidth)

    val defaultMargin = activity.resources.getDimension(R.dimen.exp_paper_backgrounds_gallery_default_margin).roundToInt()
    val imageHeight = activity.resources.getDimension(R.dimen.exp_paper_background_view_height).roundToInt()
    var currentRecyclerView: RecyclerView? = null

    /**
     * aspectRatio defaults to -1f; binding never reads it and always uses the fixed ratio instead.
     */
    data class ImageUrlWithAspect(val url: String, var aspectRatio: Float = -1f)
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var imageView : SimpleDraweeView = v.findViewById(R.id.image)
        var rootLt: FrameLayout = v.findViewById(R.id.root_lt)
    }

    /**
     * Appends in order, so the new entries take the adapter positions after the existing items.
     */
    fun addItems(items : Array<ImageUrlWithAspect>){
        this.items.addAll(items)
    }

    fun addItem(item : ImageUrlWithAspect){
        this.items.add(item)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_horizontal_image_gallery, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Tags the root with the bound position; because holders are recycled, the tag is
        // rewritten on every bind.
        holder.rootLt.tag = position
        val aspect = items[position]
        // Fixed 1.29 width-to-height ratio for every thumbnail
        val width = (imageHeight * 1.29f).roundToInt()

        // The first cell gets no leading margin so the strip starts flush; every other cell keeps
        // defaultMargin.
        if(position == 0){
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginStart = 0
        }else{
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginStart = defaultMargin
        }

        // The last cell drops its trailing margin, but a lone item (position 0 is also last) keeps
        // defaultMargin. With three items, positions 0, 1 and 2 get end margins of defaultMargin,
        // defaultMargin and 0.
        if(position == itemCount - 1 && position != 0){
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = 0
        }else{
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = defaultMargin
        }
        // With an imageHeight of 100 px the width is 129 px, so every cell has the same size
        // whatever the source image is.
        holder.imageView.layoutParams.height = imageHeight
        holder.imageView.layoutParams.width = width

        // Clears a recycled holder's old image so it is not shown while the new request loads.
        holder.imageView.setActualImageResource(R.drawable.empty_drawable)

        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(aspect.url)).setResizeOptions(options).build()
        val controllerListener = ControllerListenerWithPosition(position)
        val controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setControllerListener(controllerListener).build()
        // Each bind builds a new controller, replacing whatever request the recycled view was
        // running.
        holder.imageView.controller = controller
        // The lambda captures this bind's URL, so a recycled holder always reports the item it
        // currently shows.
        holder.imageView.setOnClickListener {
            onclickListener?.invoke(holder.imageView, aspect.url)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Set only between attach and detach; it is null at all other times.
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    /**
     * Carries the position it was created for; both callbacks only defer to the base listener.
     */
    inner class ControllerListenerWithPosition(val position: Int) : BaseControllerListener<ImageInfo>() {
        override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            super.onIntermediateImageSet(id, imageInfo)
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            super.onFinalImageSet(id, imageInfo, animatable)
        }
    }
}
