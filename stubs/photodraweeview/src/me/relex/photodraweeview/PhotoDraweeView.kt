/*
 * Stand-in for me.relex:photodraweeview (not served here): a SimpleDraweeView that keeps a zoom
 * scale, changed by pinching or setScale and reported to the OnScaleChangeListener. The image
 * itself is drawn unzoomed.
 */
package me.relex.photodraweeview

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

open class PhotoDraweeView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : SimpleDraweeView(context, attrs, defStyle) {

	fun interface OnScaleChangeListener {
		fun onScaleChange(scaleFactor: Float, focusX: Float, focusY: Float)
	}

	private var mScale = 1f
	private var zoomDuration = 200L
	private var scaleListener: OnScaleChangeListener? = null
	private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			changeScale((mScale * detector.scaleFactor).coerceIn(1f, 3f), detector.focusX, detector.focusY)
			return true
		}
	})

	val scale: Float get() = mScale

	fun setPhotoUri(uri: Uri?) {
		controller = Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(controller).build()
	}

	fun setScale(scale: Float) = setScale(scale, false)

	/**
	 * The animate flag is ignored in this stub, so the scale changes at once; the library animates
	 * the zoom when it is true.
	 */
	fun setScale(scale: Float, animate: Boolean) = changeScale(scale, width / 2f, height / 2f)

	fun setZoomTransitionDuration(duration: Long) {
		zoomDuration = duration
	}

	fun setOnScaleChangeListener(listener: OnScaleChangeListener?) {
		scaleListener = listener
	}

	fun update(imageInfoWidth: Int, imageInfoHeight: Int) {
		if (imageInfoWidth > 0 && imageInfoHeight > 0) aspectRatio = imageInfoWidth.toFloat() / imageInfoHeight
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		scaleDetector.onTouchEvent(event)
		return true
	}

	private fun changeScale(newScale: Float, focusX: Float, focusY: Float) {
		val factor = newScale / mScale
		mScale = newScale
		scaleListener?.onScaleChange(factor, focusX, focusY)
	}
}
