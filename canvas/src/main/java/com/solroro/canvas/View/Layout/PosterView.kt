/*
 * Displays one poster element from an experience feed and reacts to taps on it. Each constructor
 * inflates the same layout, binds the play, preview and share views, and hides play and share.
 * initWithUiElement stores the element and, depending on its type string, loads either a full
 * image or a poster still with the play button shown. clickDetected later reads that stored
 * element to open the video player, ask the parent fragment for a picture preview, or start a
 * slideshow. Share taps go to shareBtnClickCallback.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.solroro.canvas.Contracts.IExpFragment
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.UiElement
import com.solroro.canvas.R
import com.solroro.canvas.View.Activity.VideoPlayerActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

/**
 * Container that shows a poster UI element from the data model:
 * a full card image, or the poster of a video or slideshow with a play button.
 */
class PosterView : RelativeLayout {

    var playButton: ImageView
    var preview: SimpleDraweeView
    var btnShare: ImageView

    /**
     * Set by initWithUiElement and read by clickDetected, so clickDetected must not run before the
     * first initWithUiElement call, or it throws UninitializedPropertyAccessException.
     */
    lateinit var currentPoster: UiElement
    /**
     * Receives picture-preview and slideshow requests from clickDetected; while it is null those
     * taps do nothing.
     */
    var parentFragment: IExpFragment? = null
    var shareBtnClickCallback : (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        RelativeLayout.inflate(getContext(), R.layout.view_poster, this)
        playButton = findViewById(R.id.btn_play)
        preview = findViewById(R.id.preview)
        btnShare = findViewById(R.id.btn_share)
        // Play stays hidden until initWithUiElement sees a video or slideshow type.
        playButton.visibility = View.GONE
        playButton.setImageResource(R.drawable.ic_play)
        btnShare.setOnClickListener { shareBtnClickCallback?.invoke() }
        btnShare.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        RelativeLayout.inflate(getContext(), R.layout.view_poster, this)
        playButton = findViewById(R.id.btn_play)
        preview = findViewById(R.id.preview)
        btnShare = findViewById(R.id.btn_share)
        playButton.visibility = View.GONE
        playButton.setImageResource(R.drawable.ic_play)
        btnShare.setOnClickListener { shareBtnClickCallback?.invoke() }
        btnShare.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        RelativeLayout.inflate(getContext(), R.layout.view_poster, this)
        playButton = findViewById(R.id.btn_play)
        preview = findViewById(R.id.preview)
        btnShare = findViewById(R.id.btn_share)
        playButton.visibility = View.GONE
        playButton.setImageResource(R.drawable.ic_play)
        btnShare.setOnClickListener { shareBtnClickCallback?.invoke() }
        btnShare.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        RelativeLayout.inflate(getContext(), R.layout.view_poster, this)
        playButton = findViewById(R.id.btn_play)
        preview = findViewById(R.id.preview)
        btnShare = findViewById(R.id.btn_share)
        playButton.visibility = View.GONE
        playButton.setImageResource(R.drawable.ic_play)
        btnShare.setOnClickListener { shareBtnClickCallback?.invoke() }
        btnShare.visibility = View.GONE
    }

    fun setShareButtonVisibility(visible: Boolean) {
        btnShare.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun initWithUiElement(poster: UiElement) {
        currentPoster = poster
        // The ratio is set before loading so the drawee view sizes itself from it: a ratio of 1.5
        // gives a height of two thirds of the width.
        preview.setAspectRatio(poster.aspectRatio.toFloat())
        val type = poster.type
        // Types are matched against the enum constant names, so any other type string leaves the
        // preview empty and the play button as it was.
        if (type == UiElementType.FullCardImage.name) {
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(poster.params.url)).build()
            preview.setImageRequest(imageRequest)
        } else if (type == UiElementType.FullCardVideo.name || type == UiElementType.Slideshow.name) {
            // Videos and slideshows show the separate poster field here, while the url field is
            // kept for playback in clickDetected.
            preview.setImageURI(poster.params.poster)
            playButton.visibility = View.VISIBLE
        }
    }

    fun clickDetected() {
        val type = currentPoster.type
        if (type == UiElementType.FullCardVideo.name) {
            // A null url makes openVideoActivity return without starting anything.
            openVideoActivity(currentPoster.params.url)
        } else if (type == UiElementType.FullCardImage.name) {
            // A null url or slideshowId is replaced by an empty string before it reaches the
            // fragment.
            parentFragment?.showPicPreview(this, currentPoster.params.url ?: "")
        } else if (type == UiElementType.Slideshow.name) {
            parentFragment?.runSlideShow(currentPoster.params.slideshowId ?: "")
        }
    }

    fun openVideoActivity(url: String?) {
        if (url == null) return
        val intent = Intent(getContext()!!, VideoPlayerActivity::class.java)
        intent.putExtra(VideoPlayerActivity.INTRO_VIDEO_URL, url)
        intent.putExtra(VideoPlayerActivity.ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        intent.putExtra(VideoPlayerActivity.LAUNCHED_FROM_EXPERIENCE, true)
        getContext().startActivity(intent)
    }

    /**
     * The constant names are the exact strings compared with UiElement.type, so renaming one
     * changes which elements are recognised.
     */
    enum class UiElementType {
        FullCardImage,
        FullCardVideo,
        Slideshow;
    }
}
