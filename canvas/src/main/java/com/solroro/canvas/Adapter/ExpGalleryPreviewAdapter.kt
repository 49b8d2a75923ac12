/*
 * Supplies a RecyclerView with preview cells that show each experience's image and short name.
 * Items are only appended through addItems, which does not notify the RecyclerView, so the caller
 * refreshes it after adding. getItemAt lets outside code read an item by a position clamped into
 * the list's range.
 */
package com.solroro.canvas.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions

class ExpGalleryPreviewAdapter(var activity: AppCompatActivity) :
    RecyclerView.Adapter<ExpGalleryPreviewAdapter.ViewHolder>() {

    private val items: ArrayList<ExperienceFeedDataModel.Experience> = ArrayList()

    var options = ResizeOptions(Utils.getScreenWidth(), Utils.getScreenWidth())


    fun addItems(items: ArrayList<ExperienceFeedDataModel.Experience>) {
        this.items.addAll(items)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var imageView: SimpleDraweeView = v.findViewById(R.id.image)
        var textView: TextView = v.findViewById(R.id.title_text)
    }


    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ExpGalleryPreviewAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_gallery_preview, parent, false))
    }

    /**
     * Clamps out-of-range positions to the nearest end: with 5 items, -3 reads index 0 and 9 reads
     * index 4.
     */
    fun getItemAt(position: Int): ExperienceFeedDataModel.Experience {
        var position = position
        if (position < 0)
            position = 0
        else if (position > itemCount - 1)
            position = itemCount - 1
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = items[position]
        // Resetting to the empty drawable first keeps a recycled cell from showing the previous
        // item's picture while the new one loads.
        holder.imageView.setActualImageResource(R.drawable.empty_drawable)
        // Uses the paper thumbnail when it is non-null and non-empty, and otherwise falls back to
        // the experience thumbnail.
        val uri = if (item.params?.paperThumbnail == null
            || item.params.paperThumbnail == ""
        ) item.thumbnail else item.params.paperThumbnail

        holder.imageView.setImageURI(uri)
        holder.textView.text = item.shortName

    }

}
