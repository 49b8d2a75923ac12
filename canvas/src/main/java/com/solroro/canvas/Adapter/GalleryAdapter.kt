/*
 * Shows gallery thumbnails in a RecyclerView. Each item comes either from a remote thumbnail URL
 * or from a local file named by the item's URL, and the result is recorded in `isPPLoaded`. Taps
 * are reported through `clickCallback` with the adapter position shifted down by one.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class GalleryAdapter(val items: ArrayList<GalleryItemDataModel>,
                     val context: Context, var clickCallback: ((Int) -> Unit)?,
                     var recyclerView: RecyclerView): RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {
    /**
     * Decodes at a quarter of the screen width; a 1080-pixel screen gives 270x270.
     */
    var options = ResizeOptions(Utils.screenWidth/4, Utils.screenWidth/4)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { // create a new view
        val view = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false)

        val vh = ViewHolder(view)
        return vh
    }

    /**
     * Appends without notifying, so the caller must signal the inserted range.
     */
    fun addItems(newItems: ArrayList<GalleryItemDataModel>){
        items.addAll(newItems)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bind(holder, position)
    }

    fun bind(holder: ViewHolder, position: Int) {
        loadImage(holder, position)
        holder.image.setOnClickListener {
            // The position is looked up at tap time from the image's RelativeLayout parent, so it
            // stays current after the list shifts. The callback gets one less than that position,
            // so a tap at adapter position 1 reports 0.
            var position = recyclerView.getChildAdapterPosition(it.parent as RelativeLayout)
            position -= 1
            clickCallback?.invoke(position)
        }
    }

    fun loadImage(holder: ViewHolder, position: Int) {
        val imageDraw = holder.image
        val model = items[position]
        // Non-personal items load the small thumbnail with a 300 ms fade. Personal photos load
        // from local storage with no fade.
        if (!model.isPersonalPhoto) {
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.getThumbnail(GalleryItemDataModel.ThumbnailSize.small, true))).setResizeOptions(options).build()
            imageDraw.hierarchy.setFadeDuration(300)
            imageDraw.setImageRequest(request)
        } else {
            // The file path is the URL with its first seven characters dropped; a null `url`
            // throws here.
            val path = model.url!!.substring(7)
            val file = File(path)
            if (file.exists()) {
                // `isPPLoaded` records whether the local file was found on this bind.
                model.isPPLoaded = true
                Log.v("Main", "try load IMage ".plus(position))
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.url)).setResizeOptions(options).build()
                imageDraw.hierarchy.setFadeDuration(0)
                imageDraw.setImageRequest(request)
            } else {
                model.isPPLoaded = false
                // A missing file shows the empty drawable instead of leaving an older image in the
                // recycled view.
                imageDraw.setActualImageResource(R.drawable.empty_drawable)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView

        init {
            image = view.findViewById(R.id.image) as SimpleDraweeView
            image.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
        }
    }
}
