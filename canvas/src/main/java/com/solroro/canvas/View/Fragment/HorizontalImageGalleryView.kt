/*
 * A horizontal strip of images. It inflates its layout into itself, then attaches a horizontal
 * linear layout manager and a HorizontalGalleryAdapter to the bouncy RecyclerView. It hands the
 * click callback to the adapter and loads any preset URLs as ImageUrlWithAspect entries.
 */
package com.solroro.canvas.View.Fragment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.HorizontalGalleryAdapter
import com.solroro.canvas.R

class HorizontalImageGalleryView : FrameLayout {
    lateinit var adapter: HorizontalGalleryAdapter
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Read only inside initUI, so it must be set before that call; null adds no items.
     */
    var items: ArrayList<String>? = null
    var clickListener: ((index: Int, view: View, url: String) -> Unit)? = null

    /**
     * Call once, after items and clickListener are set. Setting them later has no effect on the
     * adapter.
     */
    fun initUI() {
        // View 인플레이트
        View.inflate(context, R.layout.fragment_horizontal_image_gallery, this)
        recyclerView = rootView.findViewById(R.id.recycler_view)

        // RecyclerView 설정
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        // The view's context must be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        adapter = HorizontalGalleryAdapter(context as AppCompatActivity)
        recyclerView.adapter = adapter
        adapter.onclickListener = (clickListener)

        items?.let {
            for(item in it){
                adapter.addItem(HorizontalGalleryAdapter.ImageUrlWithAspect(item))
            }
            // One full refresh after all adds, instead of one notify per item.
            adapter.notifyDataSetChanged()
        }
    }

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr)
    constructor(ctx: Context, attr: AttributeSet?, styleAttr: Int) : super(ctx, attr, styleAttr)
}
