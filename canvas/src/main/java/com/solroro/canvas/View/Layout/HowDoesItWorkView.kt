/*
 * Shows an experience's tutorial poster with a title and body text, and reports taps on the
 * preview container through clickCallback. All four constructors inflate the same layout, look up
 * the children and wire the click listener, so the view works the same whether created from code
 * or XML. initWithExpItem fills the view from the experience's params. It hides the texts when
 * howTextsOff is true; otherwise it uses the custom texts or localized defaults, then sets the
 * poster and its aspect ratio.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.facebook.drawee.view.SimpleDraweeView

class HowDoesItWorkView : FrameLayout {
    private lateinit var howItWorkPreview : SimpleDraweeView
    private lateinit var textHowDoesItWork : TextView
    private lateinit var textHowDoesItWorkBody : TextView
    private lateinit var btnHowItWork : View

    /**
     * Read at click time, so it can be set after construction; while it is null, taps do nothing.
     */
    var clickCallback : (()->Unit)? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_how_does_it_work, this)
        btnHowItWork = findViewById(R.id.how_it_work_preview_container)
        howItWorkPreview = findViewById(R.id.how_it_work_preview)
        textHowDoesItWork = findViewById(R.id.text_how_does_it_work)
        textHowDoesItWorkBody = findViewById(R.id.text_how_does_it_work_body)
        btnHowItWork.setOnClickListener({ clickCallback?.invoke() })
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_how_does_it_work, this)
        btnHowItWork = findViewById(R.id.how_it_work_preview_container)
        howItWorkPreview = findViewById(R.id.how_it_work_preview)
        textHowDoesItWork = findViewById(R.id.text_how_does_it_work)
        textHowDoesItWorkBody = findViewById(R.id.text_how_does_it_work_body)
        btnHowItWork.setOnClickListener({ clickCallback?.invoke() })
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_how_does_it_work, this)
        btnHowItWork = findViewById(R.id.how_it_work_preview_container)
        howItWorkPreview = findViewById(R.id.how_it_work_preview)
        textHowDoesItWork = findViewById(R.id.text_how_does_it_work)
        textHowDoesItWorkBody = findViewById(R.id.text_how_does_it_work_body)
        btnHowItWork.setOnClickListener({ clickCallback?.invoke() })
    }
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.view_how_does_it_work, this)
        btnHowItWork = findViewById(R.id.how_it_work_preview_container)
        howItWorkPreview = findViewById(R.id.how_it_work_preview)
        textHowDoesItWork = findViewById(R.id.text_how_does_it_work)
        textHowDoesItWorkBody = findViewById(R.id.text_how_does_it_work_body)
        btnHowItWork.setOnClickListener({ clickCallback?.invoke() })
    }

    fun initWithExpItem(expItem: ExperienceFeedDataModel.Experience) {
        // Only an explicit true hides the texts; null params or false falls through to filling
        // them.
        if (expItem.params?.howTextsOff == true) {
            textHowDoesItWork.visibility = View.GONE
            textHowDoesItWorkBody.visibility = View.GONE
        } else {
            // A null or empty title falls back to the localized "HowDoesItWorkTitle" string; for
            // example, howTitle "" shows the default.
            if (expItem.params?.howTitle != null && expItem.params?.howTitle != "") {
                textHowDoesItWork.text = expItem.params?.howTitle
            } else {
                textHowDoesItWork.text = "HowDoesItWorkTitle".localized()
            }

            // The same fallback applies to the body, using the "HowDoesItWorkSubtitle" key.
            if (expItem.params?.howSubtitle != null && expItem.params?.howSubtitle != "") {
                textHowDoesItWorkBody.text = expItem.params?.howSubtitle
            } else {
                textHowDoesItWorkBody.text = "HowDoesItWorkSubtitle".localized()
            }
        }

        // Without params, the poster and aspect ratio are left untouched. The ratio is set before
        // the URI, so the drawee derives one side from the other while the image loads.
        expItem.params?.let {
            howItWorkPreview.setAspectRatio(it.tutorialSlideshow.aspectRatio.toFloat())
            howItWorkPreview.setImageURI(it.tutorialSlideshow.params.poster)
        }
    }
}
