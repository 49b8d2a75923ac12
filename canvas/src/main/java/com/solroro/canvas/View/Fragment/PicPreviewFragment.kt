/*
 * Shows one picture full screen, loaded either from a bitmap written to a temporary PNG or from a
 * URI string. In onCreateView it computes destRect, which fits the picture's aspect ratio into the
 * window, then animates the view from initRect to destRect while the background and back button
 * fade in. onBackPressed runs the same geometry in reverse and then calls removeSelf, which pops
 * this fragment or defers the pop until the activity resumes. A caller must set image or imageUri,
 * initRect and the flags before the view is created.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.ToolBarView
import com.facebook.drawee.backends.pipeline.Fresco

import java.io.File
import java.io.FileOutputStream

import me.relex.photodraweeview.PhotoDraweeView
import me.yokeyword.swipebackfragment.SwipeBackFragment

class PicPreviewFragment : SwipeBackFragment(), BaseFragment {

    lateinit var rootView: View
    lateinit var imageView: PhotoDraweeView

    lateinit var backgroud: View
    lateinit var btnBack: View
    lateinit var toolBar: View

    lateinit var toolBarView: ToolBarView

    var image: Bitmap? = null        // 이미지가 있을 경우 이미지를 표시하고, 여부가 Null일 경우 ImageUri 로 이미지를 표시
    var imageUri: String = ""

    /**
     * The picture's on-screen position before the preview opens; the opening and closing
     * animations start and end here.
     */
    var initRect = Rect()
    /**
     * Computed in onCreateView and reused by onBackPressed, so the close animation needs the view
     * to have been created.
     */
    var destRect = Rect()
    /**
     * When true, the zoom from initRect is skipped on open, and closing fades the image out
     * instead of shrinking it.
     */
    var isInitRectEqualsDest = false

    /**
     * Looked up on close so the fragment under the preview can restore its toolbar.
     */
    var parentFragmentTag: String = ""

    var showToolbar = false
    var toolBarHeight =  Utils.dpTopx(45f)

    /**
     * Recycled in removeSelf if it is set.
     */
    var currentBitmap :Bitmap? = null
    /**
     * Calls BaseFragment's default implementation, named explicitly with super<BaseFragment>.
     */
    override fun configureToolBar(isFirstTime: Boolean) {
        super<BaseFragment>.configureToolBar(isFirstTime)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_pic_preview, container, false)
        imageView = rootView.findViewById(R.id.preview_image)
        backgroud = rootView.findViewById(R.id.background)
        btnBack = rootView.findViewById(R.id.btn_back)
        toolBar = rootView.findViewById(R.id.toolbar)

        // Both views start transparent and are faded in at the end of onCreateView.
        backgroud.alpha = 0f
        btnBack.alpha = 0f

        if(!showToolbar)
            toolBar.visibility = View.GONE




            toolBar.layoutParams.height = toolBarHeight

        if(image != null) {
            // The bitmap is written to filesDir/temp/preview.png, overwriting any earlier preview,
            // so that PhotoDraweeView can load it by file URI.
            val dir: File = context!!.filesDir
            var dirFile = File(dir, "temp")
            if (!dirFile.exists()) {
                dirFile.mkdir()
            }

            var imgFile= File(dirFile, "preview.png");
            var fos : FileOutputStream? = null
            try
            {
                imgFile.createNewFile()
                fos = FileOutputStream(imgFile,false)
                image!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            catch (e : Exception){
                e.printStackTrace()
            }
            finally {
                fos?.close()
            }

            // The pipeline caches by URI, so the earlier preview's picture is evicted first.
            Fresco.getImagePipeline().evictFromCache(Uri.fromFile(imgFile))
            imageView.setPhotoUri(Uri.fromFile(imgFile))
        }
        else
        {
            // An empty imageUri with a null image leaves the view without a picture.
            if(imageUri != "")
                imageView.setPhotoUri(Uri.parse(imageUri))
        }

        val windowWidth = Utils.getWindowWidth()
        val windowHeight = Utils.getWindowHeight()
        // Landscape keeps the full window height and derives the width, for example initRect
        // 200x100 in a 1920x1080 window gives imageWidth 2160 and left -120. A zero-width initRect
        // falls back to a square of the shorter side.
        if(windowWidth > windowHeight)
        {
            val imageWidth = if(initRect.width() != 0) initRect.width() * windowHeight / initRect.height() else windowHeight
            destRect.top = 0
            destRect.bottom = windowHeight
            destRect.left = (windowWidth / 2) - (imageWidth / 2)
            destRect.right = (windowWidth / 2) + (imageWidth / 2)
        }else{
            // Portrait keeps the full width, for example initRect 300x200 in a 1080x1920 window
            // gives imageHeight 720, top 600 and bottom 1320.
            val imageHeight = if(initRect.width() != 0)  initRect.height() * windowWidth / initRect.width() else windowWidth
            destRect.left = 0
            destRect.right = windowWidth
            destRect.top = (windowHeight / 2) - (imageHeight / 2)
            destRect.bottom = (windowHeight / 2) + (imageHeight / 2)
        }



        // 기존 이미지의 위치에서 전체 화면으로 확대해서 보여줌.
        if(!isInitRectEqualsDest) {
            imageView.layoutParams.width = destRect.width()
            imageView.layoutParams.height = destRect.height()

            // The view scales about its centre, so x is moved left by half the size difference.
            // For example, initRect left 100 width 300 and dest width 1080 give scaleX 0.278 and x
            // -290, which puts the scaled left edge at 100.
            imageView.scaleX = initRect.width().toFloat() / destRect.width().toFloat()
            imageView.scaleY = initRect.height().toFloat() / destRect.height().toFloat()

            imageView.x = initRect.left.toFloat() - (destRect.width() - initRect.width()) / 2.toFloat()
            imageView.y = initRect.top.toFloat() - (destRect.height() - initRect.height()) / 2.toFloat()

            imageView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .x(destRect.left.toFloat())
                    .y(destRect.top.toFloat())
                    .setDuration(500)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction {
                        // After the zoom, the view is reset to fill the whole layout at the
                        // origin.
                        imageView.x = 0f
                        imageView.y = 0f

                        imageView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    }
        }

        btnBack.setOnClickListener {
            onBackPressed()
        }


        // 현재 ActionBar 설정
        toolBarView = (activity as IActivity).getToolBarView()
        toolBarView.showWhiteBackButton()
        toolBarView.hideMenuButton()
        toolBarView.hideHelpButton()
        toolBarView.hideColorPickerButton()
        toolBarView.hideOriginalImageButton()
        toolBarView.hideBg(ToolBarView.ANIMATION_ALPHA)


        fadeInViews(backgroud, btnBack)

        // Wrapped so a swipe gesture can also dismiss the fragment.
        return attachToSwipeBack(rootView)
    }

    fun fadeInViews(vararg views: View) {
        for (v in views) {
            // Resetting alpha first makes every fade-in start fully transparent.
            v.alpha = 0f
            v.animate()
                    .alpha(1f)
                    .setDuration(500)
        }
    }

    /**
     * Fades from whatever alpha the view currently has.
     */
    fun fadeOutViews(vararg views: View) {
        for (v in views) {
            v.animate()
                    .alpha(0f)
                    .setDuration(500)
        }
    }

    override fun onBackPressed(): Boolean {
        var durationDelay = 0L
        if(isInitRectEqualsDest)
        {
            fadeOutViews(backgroud)
            imageView.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction {
                        removeSelf()
                    }
        }
        else
        {
            // A zoom applied by the user is undone first, and the shrink waits 200 ms for it to
            // finish. With no zoom the delay stays 0, and the shrink is still posted to a later
            // loop pass.
            if(imageView.scale !=1f) {
                imageView.setZoomTransitionDuration(200L)
                imageView.setScale(1f, true)
                durationDelay = 200L
            }

            Handler(Looper.getMainLooper()).postDelayed( ({
                // The layout is put back to destRect's size and position so that the inverse of
                // the opening transform lands back on initRect.
                imageView.layoutParams = RelativeLayout.LayoutParams(destRect.width(), destRect.height())

                imageView.x = destRect.left.toFloat()
                imageView.y = destRect.top.toFloat()

                fadeOutViews(backgroud)
                imageView.animate()
                        .scaleX(initRect.width().toFloat() / destRect.width().toFloat())
                        .scaleY(initRect.height().toFloat() / destRect.height().toFloat())
                        .x(initRect.left.toFloat() - (destRect.width() - initRect.width()) / 2.toFloat())
                        .y(initRect.top.toFloat() - (destRect.height() - initRect.height()) / 2.toFloat())
                        .setDuration(500)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction {
                            removeSelf()
                        }
            }), durationDelay)
        }

        // This runs at once, while the closing animation is still playing.
        val parentFrag = activity?.supportFragmentManager?.findFragmentByTag(parentFragmentTag)

        if(parentFrag is BaseFragment)
            parentFrag.configureToolBar(false)

        return false
    }
    fun removeSelf(){
        if(currentBitmap != null)
        {
            currentBitmap!!.recycle()
        }
        // Popping is only done while resumed. Otherwise MainActivity receives a block that pops
        // later, and other activity types get no pop at all.
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            // Removes the back-stack entry named TAG along with every entry above it.
            activity?.supportFragmentManager?.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        else
        {
            if(activity is MainActivity){
                (activity as MainActivity).resumeBlock = {
                    activity?.supportFragmentManager?.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }
    }
    companion object {
        val TAG = "pic_preview_fragment"
        fun newInstance() : PicPreviewFragment {
            return PicPreviewFragment()
        }
    }
}
