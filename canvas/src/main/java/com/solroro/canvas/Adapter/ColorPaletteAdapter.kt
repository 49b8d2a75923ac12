/*
 * Lays out palette colors in rows of three tinted, rotated stain views inside a RecyclerView, with
 * at most one selected color drawn larger. Adapter positions are row indexes, and a color's flat
 * index is row * 3 + slot. Each view's tag stores that flat index, so the click handler can find
 * its color. Selection lives in each color's isScaled flag plus lastScaledView. A change of
 * selection animates with springs and reports the flat index through clickCallback.
 */
package com.solroro.canvas.Adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.R
import com.solroro.canvas.View.Layout.ColorStrainView
import kotlin.math.ceil
import kotlin.random.Random

class ColorPaletteAdapter(
	val items: ArrayList<ColorPaletteDataModel.Color>,
	val context: Context,
	val layoutManager: LinearLayoutManager,
	val overlayBitmap: Bitmap
) : RecyclerView.Adapter<ColorPaletteAdapter.ViewHolder>() {

    /**
     * The view most recently enlarged by a click; it is shrunk back when another color is chosen.
     */
    var lastScaledView: View? = null
	var clickCallback: ((Int) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image1: ColorStrainView = view.findViewById(R.id.image1)
        val image2: ColorStrainView = view.findViewById(R.id.image2)
        val image3: ColorStrainView = view.findViewById(R.id.image3)
        val rootLt: LinearLayout = view.findViewById(R.id.root_lt)
    }

    /**
     * Only appends to the shared list; the row count follows from its new size through
     * getItemCount.
     */
    fun addItems(newItems: ArrayList<ColorPaletteDataModel.Color>) {
        this.items.addAll(newItems)
    }

    override fun getItemCount(): Int {
        // One row per three colors, rounded up. For example, 7 colors give ceil(2.33) = 3 rows,
        // and the last row shows one view and hides two.
        return ceil(items.size / 3.0).toInt()
    }

    /**
     * The row position doubles as the item id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_palette_line, parent, false)
        val holder = ViewHolder(itemView)
        holder.image1.setOverlayBitmap(overlayBitmap)
        holder.image2.setOverlayBitmap(overlayBitmap)
        holder.image3.setOverlayBitmap(overlayBitmap)
        holder.image1.setImageResourceId(R.drawable.color_stain_blend)
        holder.image2.setImageResourceId(R.drawable.color_stain_blend)
        holder.image3.setImageResourceId(R.drawable.color_stain_blend)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var index = 0
        for (view in arrayOf(holder.image1, holder.image2, holder.image3)) {
            // Slots past the end of the list, which happens only in the last row, are made
            // invisible rather than gone, so the remaining views keep their places.
            if ((position * 3) + index < items.size) {
				// A rotation of -1 marks a color with no angle yet. It gets a random whole angle
				// from 0 to 359, which is stored so that rebinding the row keeps the same angle.
				if (items[(position * 3) + index].rotation == -1f) {
					items[(position * 3) + index].rotation = Random.nextInt(360).toFloat()
				}
                view.rotation = items[(position * 3) + index].rotation
                // A selected color is shown at 0.9 scale and the others at 0.71, matching the
                // spring targets used on click.
                if (items[(position * 3) + index].isScaled) {
                    view.scaleX = 0.9f
                    view.scaleY = 0.9f
                } else {
                    view.scaleX = 0.71f
                    view.scaleY = 0.71f
                }
                // The tag holds the flat index. For example, row 2, slot 1 gives 2 * 3 + 1 = 7,
                // which the click handler uses to read items[7].
                view.tag = (position * 3) + index
                view.setOnClickListener {
                    // Clicking the color that is already selected does nothing.
                    if (!items[it.tag as Int].isScaled) {
                        if (lastScaledView != null) {
                            runScaleSpringAnimation(lastScaledView, 0.71f)
                        }
                        items.forEachIndexed { index, color ->
                            if (lastScaledView == null && color.isScaled == true) {
                                val v = layoutManager.findViewByPosition(Math.floor((index / (3f)).toDouble()).toFloat().toInt() + 1)
                                if (v != null) {
                                    val view = when (index%3) {
                                        0 -> v.findViewById<ColorStrainView>(R.id.image1)
                                        1 -> v.findViewById<ColorStrainView>(R.id.image2)
                                        else -> v.findViewById<ColorStrainView>(R.id.image3)
                                    }
                                    runScaleSpringAnimation(view, 0.71f)
                                }
                            }
                            // Every color is cleared, so only the clicked one stays selected after
                            // this loop.
                            color.isScaled = false
                        }
                        items[it.tag as Int].isScaled = true
                        lastScaledView = it
                        runScaleSpringAnimation(lastScaledView, 0.9f)
						clickCallback?.invoke(it.tag as Int)
                    }
                }
                // SRC_ATOP tints only the opaque pixels of the stain drawable with the item's
                // color string.
                view.setColorFilter(Color.parseColor(items[(position * 3) + index].rgb), PorterDuff.Mode.SRC_ATOP)
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.INVISIBLE
            }
            index++
        }
    }

    fun runScaleSpringAnimation(view: View?, scale: Float) {
		if (view == null) {
			return
		}
        // The X and Y springs share settings so the view scales uniformly. A damping ratio of 0.4
        // lets it overshoot and bounce before settling at the target scale.
        val scaleSpring1 = SpringAnimation(view, DynamicAnimation.SCALE_X, scale).apply {
            spring.dampingRatio = 0.4f
            spring.stiffness = 1000f
            start()
        }
        val scaleSpring2 = SpringAnimation(view, DynamicAnimation.SCALE_Y, scale).apply {
            spring.dampingRatio = 0.4f
            spring.stiffness = 1000f
            start()
        }
    }
}
