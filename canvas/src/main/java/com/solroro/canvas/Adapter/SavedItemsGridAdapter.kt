/*
 * Shows saved items in a RecyclerView, each with a thumbnail loaded through a Fresco image request
 * and a delete button. Both views carry the item's id as their tag, so the delete and item
 * callbacks receive an id rather than a position. deleteItemWithId then removes that id from the
 * list and notifies the removal.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.R
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class SavedItemsGridAdapter(
    var context: Context,
    var deleteButtonCallback: ((String) -> Unit),
    var itemClickCallback: ((String) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private var items: ArrayList<SavedItemPreviewModel> = ArrayList()


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: SimpleDraweeView = view.findViewById(R.id.image)
        val deleteButton: View = view.findViewById(R.id.btn_delete)


        init {
            imageView.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_saved_item, parent, false)
        val holder = ViewHolder(view)
        holder.imageView

        return holder
    }

    /**
     * The id must be in the list: if no item matches, find gives null, indexOf returns -1 and
     * removeAt throws.
     */
    fun deleteItemWithId(id: String) {
        val model = items.find { it.id == id }
        val position = items.indexOf(model)
        items.removeAt(position)
        notifyItemRemoved(position)

    }

    /**
     * Keeps the caller's list itself, not a copy, so later deletions show in it too, and sends no
     * change notification.
     */
    fun setItems(newItems: ArrayList<SavedItemPreviewModel>) {
        items = newItems
    }


    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position]
        val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(model.thumbnailUri)
            .build()
        (holder as ViewHolder).imageView.setImageRequest(request)
        // The cast above holds because onCreateViewHolder only makes this ViewHolder. The click
        // listeners read the id from the tag when tapped, so a recycled view reports the item it
        // currently shows.
        holder.deleteButton.tag = model.id
        holder.imageView.tag = model.id

        holder.deleteButton.setOnClickListener {
            deleteButtonCallback(it.tag as String)
        }
        holder.imageView.setOnClickListener {
            itemClickCallback(it.tag as String)
        }


    }

    override fun getItemId(position: Int): Long = position.toLong()

    data class SavedItemPreviewModel(var id: String, var thumbnailUri: Uri)

}
