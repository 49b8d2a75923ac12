/*
 * Lays out related experiences as cards in two rows of three columns. The three-argument
 * constructor inflates the layout and finds both row containers. init(containerWidth, items) then
 * computes one shared card width and adds the items in order. Each item's index picks its column
 * margins and its row. Taps on a card pass that card's experience to experienceClicked. Cards take
 * their width from viewWidth, so they must be added through init after the width is known.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.Experience
import com.solroro.canvas.R
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

import kotlin.math.roundToInt

class RelatedExperiencesView : LinearLayout {

    /**
     * Both margins are read from dimension resources when the view is constructed and rounded to
     * whole pixels, so 7.6 becomes 8.
     */
    val defauldEdgeMargin = resources.getDimension(R.dimen.exp_page_related_exp_default_edge_margin).roundToInt()
    val additionalEdgeMargin = resources.getDimension(R.dimen.exp_page_related_exp_additional_edge_margin).roundToInt()

    var experienceClicked : ((Experience) -> Unit)? = null

    /**
     * Width of one card in pixels; it stays 0 until init(containerWidth, items) runs.
     */
    var viewWidth = 0

    lateinit var firstLineContainer: LinearLayout
    lateinit var secondLineContainer: LinearLayout

    /**
     * Chains to the three-argument constructor, so the private init() inflates the layout exactly
     * once whichever constructor is used.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.view_related_experiences, this)
        firstLineContainer = findViewById(R.id.first_line_container)
        secondLineContainer = findViewById(R.id.second_line_container)
    }


    /**
     * Initialize the view
     *
     * @param containerWidth width available for the three columns
     * @param items experiences to show
     */
    fun init(containerWidth: Int, items: Array<Experience>) {
        // full width deduct defauld left/right margin * 6 deduct extra left/right margin * 2
        viewWidth = (containerWidth - (defauldEdgeMargin * 6) - (additionalEdgeMargin * 2)) / 3
        // With containerWidth 1080, defauldEdgeMargin 8 and additionalEdgeMargin 16, viewWidth is
        // (1080 - 48 - 32) / 3 = 333 by integer division, leaving one spare pixel.
        addItems(items)
    }

    /**
     * Add items to view
     *
     * @param experiences experiences to show
     */
    private fun addItems(experiences: Array<Experience>) {
        val len = experiences.size
        // An empty array adds nothing and leaves both rows empty.
        if (len > 0) {
            for (i in 0..len - 1){
                addItemToPosition(experiences[i], i)
            }
        }
    }

    /**
     * Add item to view at position
     *
     * @param experience experience to show
     * @param position index of the item; the first three go to the first line
     */
    private fun addItemToPosition(experience: Experience, position: Int) {
        // The card is inflated with a null parent, so its LayoutParams are set explicitly below.
        val item = LayoutInflater.from(context).inflate(R.layout.item_related_expirience, null)
        val title: TextView = item.findViewById(R.id.text_title)
        val body: TextView = item.findViewById(R.id.text_body)
        val image: SimpleDraweeView = item.findViewById(R.id.image)

        title.text = experience.shortName
        body.text = experience.secondaryTitle
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(experience.thumbnail)).build()
        image.setImageRequest(imageRequest)

        val params = LayoutParams(viewWidth, LayoutParams.WRAP_CONTENT)

        // Outer columns get the extra margin on their outer side only, so each full row's margins
        // add up to six default margins plus two additional ones, which matches the width formula
        // in init.
        when (position % 3) {
            0 -> {
                params.leftMargin = defauldEdgeMargin + additionalEdgeMargin
                params.rightMargin = defauldEdgeMargin
            }
            2 -> {
                params.leftMargin = defauldEdgeMargin
                params.rightMargin = defauldEdgeMargin + additionalEdgeMargin
            }
            else -> {
                params.leftMargin = defauldEdgeMargin
                params.rightMargin = defauldEdgeMargin
            }
        }

        item.layoutParams = params

        item.setOnClickListener { experienceClicked?.invoke(experience) }

        // Indexes 0 to 2 fill the first row and every later index goes to the second. More than
        // six items keep growing the second row, while position % 3 still picks their margins.
        if (position < 3) {
            firstLineContainer.addView(item)
        } else {
            secondLineContainer.addView(item)
        }
    }
}
