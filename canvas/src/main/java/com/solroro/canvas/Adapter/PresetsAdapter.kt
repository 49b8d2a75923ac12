/*
 * Shows preset images in a RecyclerView from a shared list of GalleryItemDataModel. Each bound
 * image is loaded through loadImage, which also records on the model whether its file exists, and
 * tapping an image reports a list position to clickCallback.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import java.io.File
import kotlin.math.roundToInt

/**
 * Adapter que carga las imágenes de presets en el recycler view.
 */
class PresetsAdapter(
        val items:ArrayList<GalleryItemDataModel>,
        val context: Context,
        var clickCallback: ((Int)->Unit)?,
        var recyclerView: RecyclerView
) : RecyclerView.Adapter<PresetsAdapter.ViewHolder>() {

    var options: ResizeOptions = ResizeOptions(Utils.screenWidth/4, Utils.screenWidth/4)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val image: SimpleDraweeView = view.findViewById(R.id.image)

        init {
            image.hierarchy.setPlaceholderImage(ColorDrawable(Color.parseColor("#C4C4C4")))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder{
        val view = LayoutInflater.from(context).inflate(R.layout.item_preset, parent, false)
        val holder = ViewHolder(view)
        // Each image is the screen width divided by 2.5, rounded, so a 1080 pixel screen gives 432
        // pixels, with the height left to the content.
        val width: Int = (Utils.screenWidth/2.5f).roundToInt()
        val params = FrameLayout.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT)
        params.marginEnd = Utils.dpTopx(5f)
        holder.image.layoutParams = params

        return holder
    }

    /**
     * Appends in place to the list the adapter was built with and sends no change notification.
     */
    fun addItems(newItems: ArrayList<GalleryItemDataModel>) {
        items += newItems   // Agrega los items nuevos a la lista global
    }


    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bind(holder,position)
    }



    fun bind(holder: ViewHolder, position: Int) {
        loadImage(holder,position)
        // The position is looked up at click time from the image's parent view, not taken from
        // bind, so a parent at adapter position 3 reports 2.
        holder.image.setOnClickListener {
            // Posición del padre en el recycler view, desplazada en uno
            val listposition:Int = recyclerView.getChildAdapterPosition(it.parent as View)-1
            clickCallback?.invoke(listposition)
        }
    }



    fun loadImage(holder: ViewHolder, position: Int) {
        val image = holder.image
        val model = items[position]
        // Checks if the item's file exists locally
        val file = File(model.url.substring(7, model.url.length))
        // The first seven characters of the url are dropped to form a local path, so url must be
        // at least seven characters long. If the file exists, the full url is loaded and pPLoaded
        // is set; otherwise empty_drawable is shown and pPLoaded is cleared.
        if (file.exists()){
            model.isPPLoaded = true
            Log.v("presets_tag", "try load IMage ${position}")

            image.setImageURI(model.url)
        } else{
            model.isPPLoaded = false
            image.setActualImageResource(R.drawable.empty_drawable)
        }

    }

    /**
     * Each item's id is its position in the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

}
