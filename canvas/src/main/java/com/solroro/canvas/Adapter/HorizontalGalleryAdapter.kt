/*
 * Feeds a horizontal RecyclerView with remote images loaded through Fresco, each shown at a fixed
 * height with a width taken from its known aspect ratio. Binding sizes the view, sets edge or
 * default margins, and starts a request whose listener reports the decoded image size back through
 * updateViewSize. That callback stores the ratio on the item so later binds size the view
 * correctly at once, and resizes an on-screen holder found through the RecyclerView captured in
 * onAttachedToRecyclerView. Neither add method notifies the adapter, so callers must do that after
 * adding items.
 */
package com.solroro.canvas.Adapter

import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import kotlin.math.roundToInt

class HorizontalGalleryAdapter(var activity: AppCompatActivity) : RecyclerView.Adapter<HorizontalGalleryAdapter.ViewHolder>() {

    private val items = ArrayList<ImageUrlWithAspect>()

    fun addItems(items: Array<ImageUrlWithAspect>) {
        this.items.addAll(items)
    }

    fun addItem(item: ImageUrlWithAspect) {
        items.add(item)
    }

    /**
     * aspectRatio is width divided by height; -1f marks it as unknown, and binding then shows a
     * square view until the image reports its size.
     */
    data class ImageUrlWithAspect(val url: String, var aspectRatio: Float = -1f)

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var imageView: SimpleDraweeView = v.findViewById(R.id.image)
        var rootLt: FrameLayout = v.findViewById(R.id.root_lt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.item_horizontal_image_gallery, parent, false)
        val vh = ViewHolder(v)
        return vh
    }

    var onclickListener: ((clickedposition: Int, view: View, url: String) -> Unit)? = null
    /**
     * Fresco decodes each image no larger than a quarter of the screen width on each side,
     * whatever size the view is.
     */
    var options = ResizeOptions(Utils.screenWidth / 4, Utils.screenWidth / 4)
    val defaultMargin = activity.resources.getDimension(R.dimen.exp_page_horizontal_gallery_default_margin).roundToInt()
    val edgeMargin = activity.resources.getDimension(R.dimen.exp_page_horizontal_gallery_edge_margin).roundToInt()
    val imageHeight = activity.resources.getDimension(R.dimen.exp_page_horizontal_gallery_image_height).roundToInt()

    override fun getItemCount(): Int {
        return items.size
    }

     /**
      * Carries the bound position so that both the low-resolution image and the final image can
      * report their size for the right item.
      */
     inner class ControllerListenerWithPosition(val position: Int) : BaseControllerListener<ImageInfo>(){
        override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            super.onIntermediateImageSet(id, imageInfo)
            updateViewSize(position,imageInfo)
        }

        override fun onFinalImageSet(id: String?, info: ImageInfo?, anim: Animatable?) {
            super.onFinalImageSet(id, info, anim)
            updateViewSize(position,info)
        }

    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rootLt.tag = position
        val item = items[position]
        val currentImageHeight = imageHeight
        // Example: imageHeight 200 and aspectRatio 1.5 give a width of 300, while an unknown ratio
        // gives a 200 by 200 view.
        val currentImageWidth = if(item.aspectRatio==-1f) currentImageHeight else (currentImageHeight*item.aspectRatio).roundToInt()
        // Assumes the root's layout params are MarginLayoutParams; both margins are set on every
        // bind because a recycled holder keeps the values from its last position.
        if (position == 0) {
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginStart = edgeMargin
        } else {
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginStart = defaultMargin
        }
        // When there is only one item, it gets the edge margin only at its start.
        if (position == itemCount - 1 && position != 0) {
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = edgeMargin
        } else {
            (holder.rootLt.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = defaultMargin
        }
        holder.imageView.layoutParams.height = currentImageHeight
        holder.imageView.layoutParams.width = currentImageWidth
        // Clears the recycled view's previous image before the new request loads.
        holder.imageView.setActualImageResource(R.drawable.empty_drawable)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.url))
                .setResizeOptions(options).build()
        val currentController = (Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest) as PipelineDraweeControllerBuilder)
                .setControllerListener(ControllerListenerWithPosition(position)).build() as DraweeController
        holder.imageView.setController(currentController)
        holder.imageView.setOnClickListener {
            Log.v("Horizontal_gallery", "horizontal gallery item clicked")
            // Uses the position captured at bind time, not one looked up when the click happens.
            onclickListener?.invoke(position, holder.imageView, item.url)
        }
    }



    fun updateViewSize(position: Int, imageInfo: ImageInfo?) {
        if(imageInfo!=null){
            val viewHolder = currentRecyclerView?.findViewHolderForAdapterPosition(position+1) as ViewHolder?
            viewHolder?.let {
                it.imageView.layoutParams?.width=(imageHeight.toFloat()*imageInfo.width/imageInfo.height).roundToInt()

                it.imageView.setAspectRatio(imageInfo.width/imageInfo.height.toFloat())
            }

            // Stored even when no holder is found, so the next bind of this item uses the real
            // ratio.
            items[position].aspectRatio=imageInfo.width/imageInfo.height.toFloat()
        }
    }

    /**
     * Set only while the adapter is attached; when it is null, updateViewSize skips resizing
     * views.
     */
    var currentRecyclerView : RecyclerView?= null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView=recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView=null
    }


}
