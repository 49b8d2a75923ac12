/*
 * Shows an animated image, loaded through Fresco, in a panel that springs up from below. A
 * progress bar then shrinks over a duration the caller gives, and the panel slides back down
 * before the caller's end action runs. showAnimation resets state and installs a controller. When
 * the final image arrives, updateViewSize sizes the image and the bar, and startAnimations plays
 * the rise, whose end starts animateProgressLine; that countdown's end calls hide. animDuration
 * and currentEndAction carry the caller's arguments across these callbacks, and isCancelled lets
 * onDetach stop a load that completes later.
 */
package com.solroro.canvas.View.Layout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Common.getElasticOut2
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo

import kotlin.math.roundToInt

class HelpAnimationView : RelativeLayout {
    /**
     * Set true only once the final image has been set, and back to false in hide.
     */
    var isAnimationInRunning = false

    /**
     * Read only in onFinalImageSet; onDetach sets it and showAnimation clears it.
     */
    var isCancelled = false

    lateinit var rootLt : View
    lateinit var progressLine : View
    lateinit var animationView : SimpleDraweeView

    private var animDuration = 0L

    /**
     * The progress-bar countdown, replaced on every animateProgressLine run.
     */
    var hideAnim : ValueAnimator? = null

    var currentAnimUri = ""

    /**
     * Stays zero until the view is attached, so an image sized before then gets zero height and
     * width.
     */
    var animationHeight = 0

    private var currentEndAction : (()->Unit)? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_help_animation, this)
        animationView = findViewById(R.id.animation_view)
        progressLine = findViewById(R.id.progress_line) as View
        rootLt = findViewById(R.id.root_lt) as View
        // The bar starts at zero width and the view starts transparent, so nothing shows until
        // startAnimations sets alpha to 1.
        progressLine.layoutParams.width = 0
        this.alpha = 0f
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_help_animation, this)
        animationView = findViewById(R.id.animation_view)
        progressLine = findViewById(R.id.progress_line) as View
        rootLt = findViewById(R.id.root_lt) as View
        progressLine.layoutParams.width = 0
        this.alpha = 0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_help_animation, this)
        animationView = findViewById(R.id.animation_view)
        progressLine = findViewById(R.id.progress_line) as View
        rootLt = findViewById(R.id.root_lt) as View
        progressLine.layoutParams.width = 0
        this.alpha = 0f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subtracts the Utils.dpTopx(26f) value and the top padding from the fixed layout height,
        // so it relies on layoutParams.height being a pixel size rather than a match or wrap
        // constant.
        animationHeight = layoutParams.height - Utils.dpTopx(26f) - paddingTop
    }

    fun showAnimation(source: String, duration: Long, endAction: () -> Unit) {
        isCancelled = false
        currentAnimUri = source
        // Listeners are removed before cancel because cancel fires onAnimationEnd, which would
        // otherwise call hide with the old end action.
        hideAnim?.removeAllListeners()
        hideAnim?.removeAllUpdateListeners()
        hideAnim?.cancel()

        alpha = 0f

        animDuration = duration
        currentEndAction = endAction

        // Autoplay is off, so the image animation starts only when the panel begins to rise in
        // startAnimations.
        var controller = Fresco.newDraweeControllerBuilder()
            .setUri(source)
            .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(
                    id: String?,
                    imageInfo: ImageInfo?,
                    animatable: Animatable?
                ) {
                    // A load that finishes after onDetach starts nothing.
                    if (isCancelled) return

                    updateViewSize(imageInfo)
                    startAnimations()
                    isAnimationInRunning = true
                }

                override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {

                }
            })
            .setAutoPlayAnimations(false)
            .build()
        animationView.controller = controller

    }

    fun updateViewSize(imageInfo: ImageInfo?) {
        if (imageInfo != null) {
            // Example: a 400x300 image gives a ratio of 1.333; with animationHeight 210 the width
            // is 280, and the bar also becomes 280 wide.
            animationView.aspectRatio = imageInfo.width / imageInfo.height.toFloat()
            animationView.layoutParams.height = animationHeight
            animationView.layoutParams.width = (animationHeight * animationView.aspectRatio).roundToInt()
            progressLine.layoutParams.width = animationView.layoutParams.width
        }
    }

    fun startAnimations() {
        // Posted so it runs after layout, when rootLt.height reflects the new sizes; translating
        // by its own height places the panel just below its resting spot.
        progressLine.post({
            rootLt.translationY = rootLt.height.toFloat()
            alpha = 1f

            animationView.controller?.animatable?.start()
            // A 2500 ms elastic rise; only when it ends normally does the countdown start.
            rootLt.animate().translationY(0f).setDuration(2500).setInterpolator { x -> getElasticOut2(x) }
                .withEndAction {
                    animateProgressLine()
                }
        })
    }

    fun forceHide(endAction: () -> Unit) {
        // Cancelling the countdown fires its end listener, which calls hide with currentEndAction
        // before this call's own hide runs.
        hideAnim?.cancel()
        hide(endAction)
    }

    fun animateProgressLine() {
        // Counts from the current bar width down to 0 over animDuration, for example 280 to 0 over
        // 5000 ms.
        hideAnim = ValueAnimator.ofInt(progressLine.layoutParams.width, 0)
        hideAnim?.addUpdateListener({ valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            // The layoutParams are assigned back so the view is laid out again; changing the width
            // in place would not trigger a relayout.
            progressLine.layoutParams = progressLine.layoutParams.apply { width = value}
        })
        hideAnim?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                hide(currentEndAction)
            }
        })
        hideAnim?.duration = animDuration
        hideAnim?.start()
    }

    private fun hide(endAction: (() -> Unit)?) {
        // A 400 ms decelerating drop by the panel's own height. The image animation stops and the
        // running flag clears at once, not when the drop ends.
        rootLt.clearAnimation()
        rootLt.animate().translationY(rootLt.height.toFloat()).setDuration(400)
            .setInterpolator(DecelerateInterpolator()).withEndAction { endAction?.invoke() }
        animationView.controller?.animatable?.stop()
        isAnimationInRunning = false
    }

    /**
     * hideAnim.cancel makes hide start a drop, and rootLt.animate().cancel() cancels that drop
     * right after, so no end action runs; dropping the controller stops further image callbacks.
     */
    fun onDetach() {
        isCancelled = true
        hideAnim?.cancel()

        rootLt.clearAnimation()
        rootLt.animate().cancel()

        animationView.controller = null
    }
}
