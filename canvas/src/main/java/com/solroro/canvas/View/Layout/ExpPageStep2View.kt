/*
 * A frame layout that inflates a step header (step label, title, body) and an image, and fills the
 * texts with localized defaults. initWithExpItem then overrides those texts from an experience
 * item's params and loads its image through Fresco. When an image frame arrives, the controller
 * listener calls updateViewSize, which sizes the image to full width at the image's aspect ratio
 * and then posts imageReceivedCallback to the owner. The image is shown only for the PersonalPhoto
 * and Text image types.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

class ExpPageStep2View : FrameLayout {

    lateinit var stepLayout : ViewGroup
    lateinit var step2Text : TextView
    lateinit var step2HeaderText : TextView
    lateinit var step2BodyText : TextView
    lateinit var step2Image : SimpleDraweeView

    /**
     * Runs from updateViewSize after each intermediate or final image is set, so it may fire more
     * than once per load; when null, nothing is notified.
     */
    var imageReceivedCallback: (()->Unit)? = null


    constructor(context: Context) : super(context) {
        // Inflation must come first, because findViewById finds only children already attached to
        // this view; the three text views are searched inside stepLayout rather than in the whole
        // tree.
        inflate(context, R.layout.view_exp_page_step_2, this)
        stepLayout = findViewById(R.id.step_header)
        step2Text = stepLayout.findViewById<TextView>(R.id.text_step)
        step2HeaderText = stepLayout.findViewById<TextView>(R.id.text_step_header)
        step2BodyText = stepLayout.findViewById<TextView>(R.id.text_step_body)
        step2Image = findViewById(R.id.step2_image)
        // These defaults stay until initWithExpItem replaces them; the step label joins a
        // localized word with the fixed number, and the title and body come from localized keys.
        step2Text.text = "STEP".localized().toString() + " 2"
        step2HeaderText.text = "Step2_title".localized()
        step2BodyText.text = "Step2_body".localized()
    }

    /**
     * Same inflate-and-bind sequence as the one-argument constructor, so every lateinit view is
     * set whichever constructor the framework uses.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_exp_page_step_2, this)
        stepLayout = findViewById(R.id.step_header)
        step2Text = stepLayout.findViewById<TextView>(R.id.text_step)
        step2HeaderText = stepLayout.findViewById<TextView>(R.id.text_step_header)
        step2BodyText = stepLayout.findViewById<TextView>(R.id.text_step_body)
        step2Image = findViewById(R.id.step2_image)
        step2Text.text = "STEP".localized().toString() + " 2"
        step2HeaderText.text = "Step2_title".localized()
        step2BodyText.text = "Step2_body".localized()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        inflate(context, R.layout.view_exp_page_step_2, this)
        stepLayout = findViewById(R.id.step_header)
        step2Text = stepLayout.findViewById<TextView>(R.id.text_step)
        step2HeaderText = stepLayout.findViewById<TextView>(R.id.text_step_header)
        step2BodyText = stepLayout.findViewById<TextView>(R.id.text_step_body)
        step2Image = findViewById(R.id.step2_image)
        step2Text.text = "STEP".localized().toString() + " 2"
        step2HeaderText.text = "Step2_title".localized()
        step2BodyText.text = "Step2_body".localized()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        inflate(context, R.layout.view_exp_page_step_2, this)
        stepLayout = findViewById(R.id.step_header)
        step2Text = stepLayout.findViewById<TextView>(R.id.text_step)
        step2HeaderText = stepLayout.findViewById<TextView>(R.id.text_step_header)
        step2BodyText = stepLayout.findViewById<TextView>(R.id.text_step_body)
        step2Image = findViewById(R.id.step2_image)
        step2Text.text = "STEP".localized().toString() + " 2"
        step2HeaderText.text = "Step2_title".localized()
        step2BodyText.text = "Step2_body".localized()
    }

    /**
     * Each text keeps its default when params or the matching field is null; an empty string still
     * replaces it.
     */
    fun initWithExpItem(expItem: ExperienceFeedDataModel.Experience){
        if(expItem.params?.chooseStep != null){
            step2Text.text = expItem.params?.chooseStep
        }
        if(expItem.params?.chooseTitle != null){
            step2HeaderText.text = expItem.params?.chooseTitle
        }
        if(expItem.params?.chooseBody != null){
            step2BodyText.text = expItem.params?.chooseBody
        }
        // imageType is compared with enum constant names, so it must match a name exactly, e.g.
        // "Text"; any other value, including null, sets GONE so the image takes no layout space.
        if(expItem.imageType == ExperienceFeedDataModel.ExpImageType.PersonalPhoto.name ||
                expItem.imageType == ExperienceFeedDataModel.ExpImageType.Text.name) {
            step2Image.visibility = View.VISIBLE

            // Without chooseImage the view stays visible but gets no controller, so updateViewSize
            // and the callback never run.
            if(expItem.params?.chooseImage != null) {

                // Both intermediate and final frames resize the view, so a progressive image can
                // set the layout before the full image arrives.
                val controllerListener: BaseControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
                    override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                        super.onIntermediateImageSet(id, imageInfo)
                        updateViewSize(imageInfo)
                    }

                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                        super.onFinalImageSet(id, imageInfo, animatable)
                        updateViewSize(imageInfo)
                    }
                }

                val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(expItem.params?.chooseImage)).build()

                val backgroundController: DraweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setControllerListener(controllerListener)
                        .build()


                // Assigning the controller starts the request; calling this method again replaces
                // the earlier controller and its listener.
                step2Image.controller = backgroundController
            }

        }else{
            step2Image.visibility = View.GONE
        }

    }

    // Resizes the image to full width keeping the loaded image's aspect ratio, then notifies the callback.
    fun updateViewSize(imageInfo: ImageInfo?){
        // A null info leaves the size unchanged and skips the callback.
        if(imageInfo == null)
            return

        step2Image.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        step2Image.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Width divided by height as floats, e.g. 1200x800 gives 1.5, so the drawee's height
        // becomes its width divided by 1.5.
        step2Image.aspectRatio = imageInfo.width.toFloat()/imageInfo.height.toFloat()
        // The callback runs later from the view's message queue, after this listener call returns,
        // rather than inside the Fresco listener.
        step2Image.post{
            imageReceivedCallback?.invoke()
        }
    }
}
