/*
 * A FrameLayout that shows a bitmap in a child view, warps all of its drawing with a perspective
 * matrix fitted to four corner points, and strokes a border whose alpha is animated separately
 * from the child's alpha. Touch events given to handleTouch feed a multi-touch detector. Its
 * listener scales, moves or rotates the child view when smart trace mode is on, or the layer
 * itself when it is off, and then reports the result through one of two callbacks. Each mode keeps
 * its last transform so it can be restored after switching. Nothing is drawn until resetToSize or
 * setCorners creates the matrix.
 */
package com.solroro.studio.components.arCameraView

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.compose.ui.unit.dp

import com.solroro.studio.components.cameraView.MultiTouchGestureDetector
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.utils.compose.toPx

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 아웃라인 레이어
 */
class AROutlineLayer @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet
) : FrameLayout(ctx, attrs) {
    // 외각선(뷰)
    private val mOutlineView: View

    // AR 사물 레이어 transform 이벤트
    var onArLayerTransform: ((ProjectServerModel.ImageTransformation) -> Unit)? = null

    // 알반 이미지 조작 transform 이벤트
    var onViewTransform: ((ProjectServerModel.ImageTransformation) -> Unit)? = null

    // 테두리 페인트
    private val mPaint: Paint

    // 테두리 페인트 굵기
    private var mStrokeWidth: Float

    // 현재 부모 Scale 배율 값
    private var currentParentScale = 1f

    // 현재 스마트 트레이스 모드 on off
    private var smartTraceModeOn = true

    // 더미 트레이스모드 이미지 원본 중점
    private var initialDumbModeImagePosition = PointF(0f, 0f)

    // 최소 이미지 선형 배율
    private val outlineMinScale = 0.2f

    // 최소 이미지 선형 배율
    private var dumbModeMinScale = 0.2f

    // 스마트 트레이스 모드 last transform (중첩된 이미지가 작업중이 이미지 이다)
    private var lastSmartTraceModeTransform: ProjectServerModel.ImageTransformation? = null

    // 더미 트레이스 모드 last transform (프로젝트 원복 이미지 )
    private var lastDumbTraceModeTransform: ProjectServerModel.ImageTransformation? = null

    // 멀티 터치 제스처 디텍터
    private lateinit var multiTouchGestureDetector: MultiTouchGestureDetector

    /**
     * Picks the height ratio that setOutlineImageSize applies to the child view.
     */
    var currentSurfaceSize = Size.Square

    /**
     * Kept in the range 0 to 0.5 by the show and hide animations and scaled to 0–255 in drawFrame.
     * Because it starts at 0, the border stays invisible until animateOutlineShow runs.
     */
    private var mCurrentBorderAlpha = 0f

    // 원근 변환 매트릭스
    private var mPerspectiveMatrix: Matrix? = null;

    // 이미지 transform dispatch
    fun dispatchTransformEvent() {
        // With the mode off, the layer's own transform is reported. Only scaleX is sent because
        // scaleX and scaleY are always set together.
        if (!smartTraceModeOn) {
            this.onViewTransform?.invoke(
                ProjectServerModel.ImageTransformation(
                    translationX, translationY, scaleX, rotation
                )
            )
        } else {
            val imageTransform = ProjectServerModel.ImageTransformation(
                mOutlineView.translationX,
                mOutlineView.translationY,
                mOutlineView.scaleX,
                mOutlineView.rotation
            )
            // Stored before the callback so setChildLayerLastTransform can restore the latest
            // smart-mode transform.
            lastSmartTraceModeTransform = imageTransform
            this.onArLayerTransform?.invoke(imageTransform)
        }
    }


    fun setSmartTraceMode(smartTraceModeOn: Boolean) {
        this.smartTraceModeOn = smartTraceModeOn
        // Turning the mode on snapshots the layer's own transform so setViewLastTransform can
        // restore it later. Turning it off stores nothing, because the smart transform is already
        // kept current by dispatchTransformEvent.
        if (smartTraceModeOn) {
            lastDumbTraceModeTransform = ProjectServerModel.ImageTransformation(
                translationX, translationY, scaleX, rotation
            )
        }
    }

    fun setSurfaceSize(size: Size){
        currentSurfaceSize = size
        // Reapplies the child height from the layer's current height, using the new ratio.
        setOutlineImageSize(height.toFloat())
    }

    // 초기 이미지 트렌스폼 세팅
    fun setInitialTransform(imageTransform: ProjectDomainModel.ImageTransformation) {
        // Seeds the stored smart transform so setChildLayerLastTransform works before any gesture
        // happens.
        lastSmartTraceModeTransform = imageTransform.serverModel
        mOutlineView.translationX = imageTransform.dx
        mOutlineView.translationY = imageTransform.dy
        mOutlineView.scaleX = imageTransform.scale
        mOutlineView.scaleY = imageTransform.scale
        mOutlineView.rotation = imageTransform.rotation
    }

    // 더미모드 최초 트랜스폼 세팅
    fun setInitialDumbModeTransform(imageTransform: ProjectDomainModel.ImageTransformation) {
        // Does not update lastDumbTraceModeTransform, which is only captured when smart mode is
        // switched on.
        translationX = imageTransform.dx
        translationY = imageTransform.dy
        scaleX = imageTransform.scale
        scaleY = imageTransform.scale
        rotation = imageTransform.rotation
    }

    // 이미지 포지션 원복
    fun resetImagePosition() {
        if(smartTraceModeOn) {
            resetChildLayerPosition()
        }else{
            resetViewPosition()
        }
        // Dispatching after the reset sends the identity transform to listeners as well.
        dispatchTransformEvent()
    }

    // 테두리 색상 변경
    fun setFrameColor(color: Int) {
        mPaint.color = color
        invalidate()
    }

    // 터치 핸들링 함수
    fun handleTouch(currentCameraPreviewScale: Float, event: MotionEvent?) {
        event ?: return
        // Saved before the detector runs so onMove can divide finger movement by the preview
        // scale.
        currentParentScale = currentCameraPreviewScale
        multiTouchGestureDetector.onTouchEvent(event)
    }

    // 아웃라인 숨기기 애니메이션
    fun animateOutlineHide(duration: Long = 1000L, endAction: () -> Unit) {
        // The child fades to 0 while the border fades from 0.5 to 0 over the same duration.
        // endAction runs when the child's fade ends.
        mOutlineView.animate().alpha(0f).setDuration(duration)
            .setInterpolator(DecelerateInterpolator()).withEndAction { endAction() }

        val anim: ValueAnimator = ValueAnimator.ofFloat(0.5f, 0f)
        anim.setDuration(duration)
        anim.addUpdateListener { animation ->
            mCurrentBorderAlpha = animation.animatedValue as Float
            invalidate()
        }
        anim.start()
    }

    // 현재 투명도로 아웃라인 보여지게 하기
    fun animateOutlineShow(currentOpacity: Float) {
        // The child fades to full opacity over one second, then to currentOpacity over another
        // second. The border rises to 0.5 during the first second only.
        mOutlineView.alpha = 0f
        mOutlineView.visibility = VISIBLE
        mOutlineView.animate().alpha(1f).setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                mOutlineView.animate().alpha(currentOpacity).setDuration(1000)
            }

        val anim: ValueAnimator = ValueAnimator.ofFloat(0f, 0.5f)
        anim.setDuration(1000)

        anim.addUpdateListener { animation ->
            mCurrentBorderAlpha = animation.animatedValue as Float
            invalidate()
        }
        anim.start()
    }

    fun hideOutline() {
        // Stays hidden until animateOutlineShow makes it visible again.
        mOutlineView.visibility = GONE
    }

    fun setOutlineAlpha(alpha: Float) {
        mOutlineView.alpha = alpha
    }

    fun setImage(img: Bitmap) {
        mOutlineView.background = BitmapDrawable(resources, img)
    }

    // reset transflom
    fun resetToSize(x: Float, y: Float, size: Int) {
        // Resizing is posted, so it runs after this call returns. The position is set only while x
        // or y is still 0, so the first placement is kept and recorded for resetViewPosition.
        post {
            val lp = layoutParams;
            lp.width = size
            lp.height = size
            layoutParams = lp
            if (this.x == 0f) {
                this.x = x;
                this.initialDumbModeImagePosition.x = x
            }
            if (this.y == 0f) {
                this.y = y;
                this.initialDumbModeImagePosition.y = this.y
            }
        }
        // Computed immediately, not in the post. Example: parent width 1080 and size 540 give 1080
        // × 0.2 / 540 = 0.4, so in dumb mode the layer can't shrink below a fifth of the parent
        // width. The parent must be a ViewGroup, or the cast throws.
        dumbModeMinScale = (parent as ViewGroup).width * outlineMinScale / size

        // An identity matrix, which lets dispatchDraw start drawing without any warp.
        mPerspectiveMatrix = Matrix()
        currentSurfaceSize = Size.Square
        // Uses the size argument because the posted layout change has not been applied yet.
        setOutlineImageSize(size.toFloat())
    }

    fun setCorners(
        topLeft: PointF,
        topRight: PointF,
        bottomRight: PointF,
        bottomLeft: PointF,
    ) {
        // have to more tests to avoid diagonals and be more accurate
        val x =
            min(topLeft.x, bottomLeft.x) // the lowest x between the top of the image and the bottom
        // Bounding box example: TL(10,20), TR(110,15), BR(120,220), BL(5,210) give x = 5 and y =
        // 15.
        val y =
            min(topLeft.y, topRight.y) // the lowest y between the left side of the image and the right

        val deltaX: Float =
            max(bottomRight.x, topRight.x) - x // we calculate the width of the image
        // Continuing the example, deltaX = 120 − 5 = 115 and deltaY = 220 − 15 = 205.
        val deltaY: Float =
            max(bottomRight.y, bottomLeft.y) - y // we calculate the height of the image

        // The layer is moved to the bounding box's top-left, and the child height is derived from
        // the box height.
        post {
            val lp = layoutParams
            lp.width = deltaX.roundToInt()
            lp.height = deltaY.roundToInt()
            layoutParams = lp
            this.x = x
            this.y = y

            // Set the initial position of the outlines
            setOutlineImageSize(deltaY)
        }

        // The layer's local rectangle. The point order here must match the order in dst for the
        // mapping to line up.
        val src = floatArrayOf(
            0f,
            0f,  // top-left
            deltaX,
            0f,  // top-right
            0f,
            deltaY,  // bottom-left
            deltaX,
            deltaY
        ) // bottom-right
        val dst = floatArrayOf(
            topLeft.x,
            topLeft.y,  // top-left
            topRight.x,
            topRight.y,  // top-right
            bottomLeft.x,
            bottomLeft.y,  // bottom-left
            bottomRight.x,
            bottomRight.y,
        ) // bottom-right

        // Set the mPerspectiveMatrix
        val matrix = Matrix()
        // With four point pairs, setPolyToPoly builds a perspective mapping from the local
        // rectangle to the corners.
        matrix.setPolyToPoly(src, 0, dst, 0, 4)
        // The corners are in parent coordinates, but the layer is placed at (x, y), so the result
        // is shifted back into local coordinates.
        matrix.postTranslate(-x, -y)
        mPerspectiveMatrix = matrix
    }

    // 더미모드 이미지 포지션 리셋
    fun resetViewPosition() {
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        rotation = 0f
        // Setting x and y after clearing translation puts translation back to reach the recorded
        // position. The net effect is to return the layer to where resetToSize first placed it.
        x = initialDumbModeImagePosition.x
        y = initialDumbModeImagePosition.y
    }

    // 더미모드 마지막 이미지 포지션으로 translation
    fun setViewLastTransform() {
        // Does nothing until smart mode has been switched on at least once.
        lastDumbTraceModeTransform?.let {
            translationX = it.dx
            translationY = it.dy
            scaleX = it.scale
            scaleY = it.scale
            rotation = it.rotation
        }
    }

    // 스마트트레이스 모드 이미지 초기 원복
    fun resetChildLayerPosition() {
        mOutlineView.translationX = 0f
        mOutlineView.translationY = 0f
        mOutlineView.scaleX = 1f
        mOutlineView.scaleY = 1f
        mOutlineView.rotation = 0f
    }

    // 스마트 트레이스 마지막 이미지 위치로 이동
    fun setChildLayerLastTransform() {
        // Does nothing until setInitialTransform or a smart-mode dispatch has stored a transform.
        lastSmartTraceModeTransform?.let {
            mOutlineView.translationX = it.dx
            mOutlineView.translationY = it.dy
            mOutlineView.scaleX = it.scale
            mOutlineView.scaleY = it.scale
            mOutlineView.rotation = it.rotation
        }
    }

    // 아웃라인 size set
    private fun setOutlineImageSize(currentHeight: Float) {
        var scale : Float = when (currentSurfaceSize) {
            Size.Square -> 1f
            // Example: height 1000 in PaperA mode gives 704.76, so the child becomes 705 high.
            Size.PaperA -> 0.7047619f
        }
        val mCurrentHeight =  currentHeight * scale
        // Only the height changes. The width stays MATCH_PARENT and the centre gravity set in init
        // keeps the shorter child vertically centred.
        val lp2 = mOutlineView.layoutParams
        lp2.height = mCurrentHeight.roundToInt()
        mOutlineView.layoutParams = lp2
    }


    init {
        mOutlineView = View(getContext())
        mPaint = Paint()
        // The border width is 4dp in pixels; drawFrame skips the border when this is 0.
        mStrokeWidth = 4.dp.toPx()



        addView(mOutlineView)

        mOutlineView.translationX = 0f
        mOutlineView.translationY = 0f

        val lp = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        // Centring keeps the child in the middle when setOutlineImageSize shortens it.
        lp.gravity = Gravity.CENTER

        mOutlineView.layoutParams = lp


        mPaint.color = Color.WHITE
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = mStrokeWidth
        mPaint.isAntiAlias = true

        setWillNotDraw(false)

        // The listener is an inner class so it can read the mode flag and move both the layer and
        // the child.
        multiTouchGestureDetector = MultiTouchGestureDetector(context, MultiTouchGestureDetectorListener())
    }

    enum class Size {
        Square,
        PaperA
    }

    inner class MultiTouchGestureDetectorListener : MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener() {
        override fun onBegin(detector: MultiTouchGestureDetector): Boolean {
            return true
        }

        override fun onEnd(detector: MultiTouchGestureDetector) {
        }

        override fun onScale(detector: MultiTouchGestureDetector) {
            if (smartTraceModeOn){
                // Example: a current scale of 0.25 times a pinch factor of 0.5 gives 0.125, which
                // is clamped to 0.2.
                val scaleFactor = max(outlineMinScale, mOutlineView.scaleX * detector.scale)
                mOutlineView.scaleX = scaleFactor
                mOutlineView.scaleY = scaleFactor
            }else{
                // Uses the bound from resetToSize, which ties the minimum to the parent width.
                val scaleFactor = max(dumbModeMinScale, scaleX * detector.scale)
                scaleX = scaleFactor
                scaleY = scaleFactor
            }
            dispatchTransformEvent()
        }

        override fun onMove(detector: MultiTouchGestureDetector) {
            Log.i(TAG, "onMove")
            if (smartTraceModeOn) {
                // Dividing by the preview scale keeps the image under the finger. Example: a 10 px
                // move at preview scale 2 adds 5.
                mOutlineView.translationX += detector.moveX / currentParentScale
                mOutlineView.translationY += detector.moveY / currentParentScale
            } else {
                translationX += detector.moveX / currentParentScale
                translationY += detector.moveY / currentParentScale
            }
            dispatchTransformEvent()
        }

        override fun onRotate(detector: MultiTouchGestureDetector) {
            if (smartTraceModeOn) {
                // Rotation is applied as an increment from the detector rather than an absolute
                // angle.
                mOutlineView.rotation += detector.rotation
            } else {
                rotation += detector.rotation
            }
            dispatchTransformEvent()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Until a matrix exists, neither the children nor the border are drawn.
        if (mPerspectiveMatrix == null) {
            return
        }
        // Canvas.setMatrix replaces the canvas's current matrix, and the clip is then applied in
        // the warped local space.
        canvas.setMatrix(mPerspectiveMatrix)
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        super.dispatchDraw(canvas)
        // Drawn after the children so the border sits on top of the image.
        drawFrame(canvas)
    }

    private fun drawFrame(canvas: Canvas) {
        if (mStrokeWidth == 0f) {
            return
        }
        // Example: an alpha of 0.5 gives 127.5, which rounds to 128.
        mPaint.alpha = (mCurrentBorderAlpha * 255).roundToInt()
        canvas.drawRect(0f, 0f, getWidth().toFloat(), getHeight().toFloat(), mPaint)
    }


    companion object {
        const val TAG = "AROutlineLayer"
    }


}
