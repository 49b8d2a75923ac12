/*
 * Builds a top toolbar from an inflated layout and offers calls that show, hide or recolor its
 * buttons and background, either at once or with a 200 ms fade or slide. The back, help and menu
 * buttons each stack a white and a black icon, and a color change cross-fades the two alphas while
 * fading the container in when needed. hideBg and showBg share the isBgHiding and isBgShowing
 * flags, so repeated calls during a running animation are ignored. Construction runs init, which
 * sizes the views, sets each button's first state and leaves the whole toolbar GONE until a caller
 * shows it.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.Utils.Utils

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be
 * created from code or inflated from XML.
 */
class ToolBarView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    // 버튼
    lateinit var rootLt: RelativeLayout
    lateinit var content:RelativeLayout
    lateinit var bgView:View
    lateinit var backButton: FrameLayout
    lateinit var originalImageButton:ImageView
    lateinit var menuButton: FrameLayout
    lateinit var helpButton: FrameLayout
    lateinit var colorPickerButton: ImageView
    lateinit var leftSpace:Space
    lateinit var rightSpace:Space
    lateinit var cameraImage:ImageView
    lateinit var title:TextView

    /**
     * Each pair is stacked inside its button container, and only their alphas change, so the
     * visible color is whichever icon has alpha 1.
     */
    private lateinit var helpImageWhite:ImageView
    private lateinit var helpImageBlack:ImageView
    private lateinit var backImageWhite:ImageView
    private lateinit var backImageBlack:ImageView
    private lateinit var menuImageWhite:ImageView
    private lateinit var menuImageBlack:ImageView

    /**
     * These flags are true only while a background animation is running, and they block a second
     * hide or show from starting over it.
     */
    var isBgHiding = false
    var isBgShowing = false

    // Must be initialized before init() runs, which reads both.
    private val ANIM_DURATION = 200L
    /**
     * Height of the content and background areas, in pixels; it starts as the shared scaled
     * toolbar height.
     */
    private var mRealHeight = TOOLBAR_HEIGHT

    init {
        init()
    }

    /**
     * Must run after the views exist in the layout, since every later call reads the lateinit
     * fields assigned here and would throw if they were unset.
     */
    fun init() {
        ConstraintLayout.inflate(context, R.layout.view_toolbar, this)
        rootLt = findViewById(R.id.root_lt)
        content = findViewById(R.id.content)

        backButton = findViewById(R.id.btn_back)
        originalImageButton = findViewById(R.id.btn_original_image)
        colorPickerButton = findViewById(R.id.btn_color_picker)
        helpButton = findViewById(R.id.btn_help)
        menuButton = findViewById(R.id.btn_menu)

        bgView = findViewById(R.id.toolbar_bg)

        helpImageWhite = findViewById(R.id.btn_help_white)
        helpImageBlack = findViewById(R.id.btn_help_black)

        backImageWhite = findViewById(R.id.btn_back_white)
        backImageBlack = findViewById(R.id.btn_back_black)

        menuImageWhite = findViewById(R.id.btn_menu_white)
        menuImageBlack = findViewById(R.id.btn_menu_black)

        leftSpace = findViewById(R.id.left_space)
        rightSpace = findViewById(R.id.right_space)
        // The spacer widths and the title size go through minWidthScaled, so they grow with the
        // screen rather than using fixed pixels.
        leftSpace.layoutParams.width = minWidthScaled(10)
        rightSpace.layoutParams.width = minWidthScaled(20)

        cameraImage = findViewById(R.id.camera_image)

        title = findViewById(R.id.title)
        title.text = ""
        // The size is given in raw pixels because minWidthScaled already returns a pixel value.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, minWidthScaled(52f))

        helpButton.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        // The root is 8 dp taller than the content, so with a height of H the root is H plus 8 dp
        // in pixels while the content and background stay H tall.
        rootLt.layoutParams.height = mRealHeight + Utils.dpTopx(8f)
        content.layoutParams.height = mRealHeight
        bgView.layoutParams.height = mRealHeight

        // Starting state: black back, help and menu icons, fully opaque and set instantly so no
        // animation plays during construction.
        showBlackBackButton(false)
        showBlackHelpButton(false)
        showBlackMenuButton(false)

        // Both buttons start transparent and GONE.
        hideOriginalImageButton(false)
        hideColorPickerButton(false)

        hideBg()

        // The toolbar starts hidden, and a caller must set it visible before any of the state
        // above can be seen.
        this.visibility = View.GONE
    }

    fun showBlackBackButton(animate:Boolean=true){ changeBackButtonColor(1f,0f, animate) }
    fun showWhiteBackButton(animate:Boolean=true){ changeBackButtonColor(0f,1f, animate) }
    /**
     * black and white are the target alphas of the two stacked icons, so (1, 0) shows black and
     * (0, 1) shows white.
     */
    fun changeBackButtonColor(black:Float, white:Float, animate:Boolean=true) {
        backButton.visibility = View.VISIBLE
        backButton.animate().cancel()
        if(animate){
            backImageBlack.animate().alpha(black).setDuration(ANIM_DURATION)
            backImageWhite.animate().alpha(white).setDuration(ANIM_DURATION)
            // The container fades in only when it is not fully opaque, as during or after a hide;
            // otherwise its alpha is left alone.
            if(backButton.alpha != 1f){
                backButton.animate().alpha(1f).setDuration(ANIM_DURATION)
            }
        }else{
            backImageBlack.alpha = black
            backImageWhite.alpha = white
            backButton.alpha = 1f
        }
    }

    /**
     * Same cross-fade as the back button, but with the alphas fixed to white showing.
     */
    fun showWhiteHelpButton(animate:Boolean=true) {
        helpButton.visibility = View.VISIBLE
        helpButton.animate().cancel()
        if(animate){
            helpImageWhite.animate().alpha(1f).setDuration(ANIM_DURATION)
            helpImageBlack.animate().alpha(0f).setDuration(ANIM_DURATION)
            if(helpButton.alpha != 1f){
                helpButton.animate().alpha(1f).setDuration(ANIM_DURATION)
            }
        }else{
            helpButton.alpha = 1f
            helpImageWhite.alpha = 1f
            helpImageBlack.alpha = 0f
        }
    }

    fun showBlackHelpButton(animate:Boolean=true) {
        helpButton.visibility = View.VISIBLE
        helpButton.animate().cancel()
        if(animate){
            helpImageWhite.animate().alpha(0f).setDuration(ANIM_DURATION)
            helpImageBlack.animate().alpha(1f).setDuration(ANIM_DURATION)
            if(helpButton.alpha != 1f){
                helpButton.animate().alpha(1f).setDuration(ANIM_DURATION)
            }
        }else{
            helpButton.alpha = 1f
            helpImageWhite.alpha = 0f
            helpImageBlack.alpha = 1f
        }
    }

    /**
     * Mirrors the help button logic for the menu icons.
     */
    fun showWhiteMenuButton(animate:Boolean=true){
        menuButton.visibility = View.VISIBLE
        menuButton.animate().cancel()
        if(animate){
            menuImageWhite.animate().alpha(1f).setDuration(ANIM_DURATION)
            menuImageBlack.animate().alpha(0f).setDuration(ANIM_DURATION)
            if(menuButton.alpha != 1f){
                menuButton.animate().alpha(1f).setDuration(ANIM_DURATION)
            }
        }else{
            menuButton.alpha = 1f
            menuImageWhite.alpha = 1f
            menuImageBlack.alpha = 0f
        }
    }

    fun showBlackMenuButton(animate:Boolean=true) {
        menuButton.visibility = View.VISIBLE
        menuButton.animate().cancel()
        if(animate){
            menuImageWhite.animate().alpha(0f).setDuration(ANIM_DURATION)
            menuImageBlack.animate().alpha(1f).setDuration(ANIM_DURATION)
            if(menuButton.alpha != 1f){
                menuButton.animate().alpha(1f).setDuration(ANIM_DURATION)
            }
        }else{
            menuButton.alpha = 1f
            menuImageWhite.alpha = 0f
            menuImageBlack.alpha = 1f
        }
    }

    /**
     * Returns true when it started hiding and false when the background is already GONE or already
     * hiding; animation takes one of the companion mode constants.
     */
    fun hideBg(animation:Int=NO_ANIMATION): Boolean {
        // An alpha or slide hide leaves visibility unchanged until its end action runs, so the
        // isBgHiding flag is what stops a second call during those 200 ms.
        if(isBgHiding || (bgView.visibility == View.GONE)) return false
        isBgShowing = false
        isBgHiding = true


        //숨기는 애니메이션
        if(animation == NO_ANIMATION){
            // Instant hide changes only visibility, leaving alpha and translation as they were.
            bgView.visibility = View.GONE
            isBgHiding = false
        }else if(animation == ANIMATION_ALPHA){
            bgView.animate().alpha(0f).setDuration(ANIM_DURATION).withEndAction {
                bgView.visibility = View.GONE
                isBgHiding = false
            }
        }else if(animation == ANIMATION_TRANSITION){
            // Slides the background up by one full toolbar height, which moves it fully out of its
            // own area because its height is that same value.
            bgView.animate().translationY(-TOOLBAR_HEIGHT.toFloat()).setDuration(ANIM_DURATION).withEndAction {
                bgView.visibility = View.GONE
                isBgHiding = false
            }
        }
        // Also true for the animated modes, where the hide completes later.
        return true
    }

    /**
     * Returns true when it started showing; it does nothing when a show is running or the
     * background already sits opaque, in place and visible.
     */
    fun showBg(animation:Int=NO_ANIMATION): Boolean {
        if( isBgShowing ||
            (bgView.alpha == 1f && bgView.translationY == 0f && bgView.visibility == View.VISIBLE) ) return false
        isBgHiding = false
        isBgShowing = true

        bgView.animate().cancel()
        // Made visible before any animation so the fade or slide can be seen.
        bgView.visibility = View.VISIBLE

        //보여지는 애니메이션
        if(animation == NO_ANIMATION){
            // Resets both alpha and translation, so an instant show undoes either kind of hide.
            bgView.alpha = 1f
            bgView.translationY = 0f
            bgView.visibility = View.VISIBLE
            isBgShowing = false
        }else if(animation == ANIMATION_ALPHA){
            bgView.visibility = View.VISIBLE
            bgView.translationY = 0f
            // The fade restarts from fully transparent even if a hide left the background partly
            // faded.
            bgView.alpha = 0f
            bgView.animate().alpha(1f).setDuration(ANIM_DURATION).withEndAction {
                isBgShowing = false
            }
        }else if(animation == ANIMATION_TRANSITION){
            bgView.alpha = 1f
            // Starts one toolbar height above its place and slides down to 0.
            bgView.translationY = -TOOLBAR_HEIGHT.toFloat()
            bgView.visibility = View.VISIBLE
            bgView.animate().translationY(0f).setDuration(ANIM_DURATION).withEndAction {
                isBgShowing = false
            }
        }

        return true
    }

    /**
     * Titles are only hidden here; a caller that needs one again sets its alpha and visibility
     * directly.
     */
    fun hideTitle(animate:Boolean = true){ hideSimpleButton(title, animate) }

    fun hideColorPickerButton(animate: Boolean=true){ hideSimpleButton(colorPickerButton, animate) }
    fun showColorPickerButton(animate: Boolean=true){ showSimpleButton(colorPickerButton, animate) }

    fun hideOriginalImageButton(animate: Boolean=true){ hideSimpleButton(originalImageButton, animate) }
    fun showOriginalImageButton(animate: Boolean=true){ showSimpleButton(originalImageButton, animate) }

    fun hideBackButton(animate: Boolean=true){ hideSimpleButton(backButton, animate) }

    fun hideMenuButton(animate: Boolean=true){ hideSimpleButton(menuButton, animate) }
    fun hideHelpButton(animate: Boolean=true){ hideSimpleButton(helpButton, animate) }

    /**
     * Fades to 0 and then sets GONE, so the view stops taking touches and space only after the
     * fade ends.
     */
    private fun hideSimpleButton(view: View, animate: Boolean){
        view.clearAnimation()
        if(animate) view.animate().alpha(0f).setDuration(ANIM_DURATION).withEndAction {
            view.visibility = View.GONE
        }
        else{
            view.alpha = 0f
            view.visibility = View.GONE
        }
    }

    /**
     * Visibility is set first so the fade-in is drawn; the animated path leaves the current alpha
     * as its starting point.
     */
    private fun showSimpleButton(view: View, animate: Boolean=true){
        view.clearAnimation()
        view.visibility = View.VISIBLE
        if(animate) view.animate().alpha(1f).setDuration(ANIM_DURATION)
        else{
            view.alpha = 1f
        }
    }


    /**
     * The animation constants select the mode in hideBg and showBg, and the scaled sizes are
     * computed once when the companion object is first used.
     */
    companion object {
        val NO_ANIMATION = 0
        val ANIMATION_ALPHA = 1
        val ANIMATION_TRANSITION = 2
        val TOOLBAR_HEIGHT = minWidthScaled(120)
        val BUTTON_PADDING = minWidthScaled(5)
    }
}
