/*
 * Builds a zoomable grid of cube views from two remote images. init fetches an outline image and
 * then a colored image through Fresco and cuts each into a countHorizontal by countVertical grid
 * of tiles. Only after both images are split does it call placeCubes. placeCubes creates one
 * CubeView per tile, positions it inside a centered square, stores it in cubesArr ordered by
 * index, wires listeners and fires initCallBack. disconnectMc, showNextCubeAnim and
 * hideAllRedoAnim all read cubesArr, so they depend on placeCubes having run.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Utils.Extensions.splitBitmap
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.CommonView.ZoomFrameLayout
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

class CubesSetView : ZoomFrameLayout {
    lateinit var cubesContainer: RelativeLayout
    var cubesCountVertical  = 0
    var cubesCountHorizontal = 0
    var isCubeAnimated = false
    var cubeClickListener: ((CubeView) -> Unit)? = null
    var cubeRedoListener: ((CubeView) -> Unit)? = null
    var mcBitmaps = ArrayList<Bitmap>()
    var mcBitmapsColored = ArrayList<Bitmap>()
    var initCallBack: (() -> Unit)? = null
    var cubesArr = ArrayList<CubeView>()
    var bottomOffset = 0
    var topOffset = 0
    var isConnected = true
    var isZoomable = true
    var isColored = false
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Must run first: it sets the grid counts that loadImage divides by and creates
     * cubesContainer. The container starts at alpha 0, so the cubes stay invisible until its alpha
     * is raised.
     */
    fun init(countHorizontal : Int, countVertical : Int, outlineUrl:String, coloredUrl:String, isZoomable: Boolean, isColored : Boolean) {
        topOffset = Utils.calculateMinWidthScaledValue(115)
        bottomOffset = Utils.calculateMinWidthScaledValue(115)
        this.isZoomable = isZoomable
        this.isZoomEnabled = (isZoomable)
        this.isColored = isColored

        // With zoom off, both the touch listener and interception (see onInterceptTouchEvent) are
        // dropped, so touches go to the cubes.
        if(!isZoomable) {
            setOnTouchListener(null)
        }

        cubesCountVertical = countVertical
        cubesCountHorizontal = countHorizontal

        cubesContainer = RelativeLayout(context)
        cubesContainer.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        cubesContainer.isClickable = true
        cubesContainer.alpha = 0f
        cubesContainer.clipChildren = false
        cubesContainer.clipToPadding = false
        addView(cubesContainer)

        // The loads are chained so placeCubes runs only once both tile lists are filled, since it
        // reads both at the same positions.
        loadImage(outlineUrl, mcBitmaps) {
            loadImage(coloredUrl, mcBitmapsColored) {
                placeCubes()
            }
        }
    }

    /**
     * Splits the decoded image into equal tiles, appends them to splittedArray and then calls
     * endAction; for example, a 1000x1000 image on a 4x4 grid gives 16 tiles of 250x250. The data
     * source is closed after splitting or on failure, and on failure endAction is never called.
     */
    fun loadImage(url: String, splittedArray: ArrayList<Bitmap>, endAction: (() -> Unit)? = null) {

        val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .build()
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this)
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // Only the final result is split; intermediate results are skipped.
                if (dataSource.isFinished) {
                    if (bitmap != null) {
                        Log.d("Bitmap", "has come")

                        try {
                            // Integer division, so leftover pixels are not counted in the tile
                            // size.
                            val bitmapWidth: Int = bitmap.width / cubesCountHorizontal
                            val bitmapHeigt: Int = bitmap.height / cubesCountVertical
                            splittedArray.addAll(bitmap.splitBitmap(bitmapWidth, bitmapHeigt, cubesCountHorizontal, cubesCountVertical))
                            endAction?.invoke()
                        } finally {
                            dataSource.close()
                        }
                    }
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                //TODO: Обработать кейс, когда не загрузилось
                dataSource.close()
            }
        }, CallerThreadExecutor.getInstance())
    }

    /**
     * The work is posted so that height is already measured when the square is sized.
     */
    fun placeCubes() {
        post {

            // Side of the square area, for example a height of 1800 with offsets of 100 each gives
            // 1600.
            val visibleDiameter = height - topOffset - bottomOffset

            xOffset = 0F

            // Margin that centers the square horizontally; a 1080 px screen and an 800 px square
            // give 140.
            val minOffset = (Utils.screenWidth - visibleDiameter) / 2

            for (v in (cubesCountVertical - 1) downTo 0) {
                for (h in (cubesCountHorizontal - 1) downTo 0) {
                    // Tiles are stored row by row, so row v, column h sits at h + v *
                    // cubesCountHorizontal.
                    val cube = mcBitmaps[h + v * cubesCountHorizontal]
                    val cubeView = CubeView(context)

                    cubeView.index = (cubesCountHorizontal - 1 - h) * cubesCountVertical + v

                    cubeView.coloredBitmap = mcBitmapsColored[h + v * cubesCountHorizontal]

                    if (isColored) {
                        val cube = mcBitmapsColored[h + v * cubesCountHorizontal]
                        cubeView.setBitmapAndViewPort(cube, visibleDiameter, visibleDiameter, cubesCountHorizontal)

                    } else {
                        cubeView.setBitmapAndViewPort(cube, visibleDiameter, visibleDiameter, cubesCountHorizontal)
                    }

                    val lpWidth = cubeView.actualWidth
                    val lpHeight = cubeView.actualWidth

                    cubeView.layoutParams =  RelativeLayout.LayoutParams(lpWidth, lpHeight)

                    // The x position follows the row v and the y position follows the column h,
                    // stepping one visibleWidth at a time and shifted back by handleHeight.
                    val x = minOffset + cubeView.visibleWidth * v - cubeView.handleHeight
                    cubeView.x = x.toFloat()


                    val y = topOffset + cubeView.visibleWidth * h - cubeView.handleHeight
                    cubeView.y = y.toFloat()
                    cubeView.originalOffsetX = cubeView.x
                    cubeView.originalOffsetY = cubeView.y
                    cubeView.elevation = Utils.dpTopx(4F).toFloat()


                    // The starting translation pulls each cube back by v or h times offset;
                    // disconnectMc later animates the translation to originalOffsetX/Y.
                    cubeView.translationX = cubeView.originalOffsetX - v * cubeView.offset
                    cubeView.translationY = cubeView.originalOffsetY - h * cubeView.offset

                    if(isColored) {
                        cubeView.x = cubeView.x + cubeView.offset
                        cubeView.y = cubeView.y + cubeView.offset
                    }
                    // The add is posted to the container, so the views attach only after the whole
                    // loop has finished.
                    cubesContainer.post {
                        cubesContainer.addView(cubeView)
                    }
                    cubesArr.add(cubeView)
                }
            }

            // Reorder the cubes so that each one sits at its own index
            val ret = ArrayList(cubesArr)
            for(i in cubesArr.indices) {
                ret[cubesArr[i].index] = cubesArr[i]
            }
            cubesArr = ArrayList(ret)

            cubesArr.forEach { cube ->
                cube.hideAnimations()

                cube.redoListener = { cubeRedoListener?.invoke(cube) }
                cube.closeRedoListener = { zoomOut() }
                cube.setOnClickListener {
                    cubeClickListener?.invoke(cube)
                }
            }

            // Each cube's listeners are set before this runs, so a cube that the callback's work
            // highlights stays highlighted; the cubes attach with the posted addView.
            initCallBack?.invoke()
        }
    }

    /**
     * Also serves as every cube's close-redo action.
     */
    fun zoomOut(endAction: (() -> Unit)? = null) {
        animateZoomAndPan(1F, 0F, 0F, DecelerateInterpolator(), 500) {
            isCubeAnimated = false
            endAction?.invoke()
        }
    }

    /**
     * Moves each cube's translation to its stored origin over delay ms. isConnected becomes false
     * as soon as any single animation ends.
     */
    fun disconnectMc(delay: Long) {
        for (h in (cubesCountHorizontal - 1) downTo 0) {
            for (v in (cubesCountVertical - 1) downTo 0) {
                val cubeView = cubesArr[(v) + ( cubesCountVertical * h)]
                cubeView
                        .animate()
                        .translationX(cubeView.originalOffsetX)
                        .translationY(cubeView.originalOffsetY)
                        .setDuration(delay)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction {
                            isConnected = false
                        }
            }
        }
    }


    //Редо


    fun showNextCubeAnim(cube: Project.Cube) {
        // Cube.index is used directly as a position in cubesArr, which placeCubes sorted by index.
        cubesArr[cube.index].showNextAnim()
    }

    /**
     * When exceptCube is null, every cube's redo animation is hidden; otherwise that one cube is
     * skipped.
     */
    fun hideAllRedoAnim(exceptCube: CubeView? = null) {
        cubesArr.forEach {
            exceptCube?.let { exceptCubeLocal ->
                if (exceptCubeLocal != it) {
                    it.hideRedoAnim()
                }
            } ?: it.hideRedoAnim()
        }
    }


    /**
     * Intercepts only when the parent would intercept and zoom is enabled.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return super.onInterceptTouchEvent(event) && isZoomable
    }
}
