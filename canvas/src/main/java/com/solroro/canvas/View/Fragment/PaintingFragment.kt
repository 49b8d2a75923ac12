/*
 * Shows the painting screen for the current project: a cube grid of the project image above a
 * scrolling bottom bar of color stains, one stain for each non-gray palette color. onCreateView
 * binds the views, sizes the stain bar so its side margins leave room for the next button, and
 * starts CubesSetView. When CubesSetView's init callback fires, the loading indicator is hidden
 * and the grid and bar fade in. addStrain appends to strainsButtons and realColors together, so a
 * button's index also finds its color model, and tapping a stain opens a dialog naming the one or
 * two tubes to pour. A back press restores the stage fragment's toolbar, then fades this fragment
 * out and removes it.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spanned
import android.text.SpannedString
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solroro.canvas.R
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.rotateAndCrop
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.CommonView.DropShadowImageView
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.CubesSetView
import com.solroro.canvas.View.Layout.NextButton
import com.solroro.canvas.View.Layout.ToolBarView

import kotlin.random.Random

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class PaintingFragment : Fragment(), BaseFragment {
    /**
     * Assigned in onCreateView, so fadeOutThis must not run before the view exists.
     */
    lateinit var rootView: View
    lateinit var cubesSetView: CubesSetView
    lateinit var nextButton: NextButton
    lateinit var toolBarView: ToolBarView
    lateinit var bottomBar: RelativeLayout
    /**
     * Copy of AppConfig.currentProject taken in onCreateView; when it is null, no grid, stains or
     * listeners are set up.
     */
    var currentProject: Project? = null
    lateinit var colorStrainsContainer: LinearLayout
    lateinit var colorStrainsScrollContainer: RelativeLayout
    /**
     * Kept index-aligned with realColors: only addStrain appends to either list, and it always
     * appends to both.
     */
    var strainsButtons = arrayListOf<View>()
    var realColors = arrayListOf<GalleryItemDataModel.Color>()
    /**
     * The pockets are shown only when the palette has more colors than fit fully in the bar.
     */
    lateinit var leftPocket: ImageView
    lateinit var rightPocket: ImageView
    lateinit var scrollView: HorizontalScrollView
    lateinit var colorHelpText: TextView

    /**
     * Hides the painting tutorial and calls configureToolBar(false) on the stage fragment, if one
     * is found under its tag, before fading this fragment out.
     */
    override fun onBackPressed(): Boolean {
        (activity as MainActivity).setPaintingTutorialVisibility(false)
        val stageFragment =
            activity?.supportFragmentManager?.findFragmentByTag(StageFragment.TAG)
        if (stageFragment is StageFragment) {
            stageFragment.configureToolBar(false)
        }
        fadeOutThis()
        return false
    }

    fun fadeOutThis() {
        // The remove is committed in the end action, so the fragment stays attached until the 300
        // ms fade finishes; if the activity is gone by then, nothing is removed. State loss is
        // allowed, so a fade that ends after the state is saved does not throw.
        rootView.animate().alpha(0f).setDuration(300).withEndAction {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_painting, container, false)

        cubesSetView = rootView.findViewById(R.id.cubes_set) as CubesSetView
        nextButton = rootView.findViewById(R.id.next_button) as NextButton
        bottomBar = rootView.findViewById(R.id.bottombar) as RelativeLayout
        colorStrainsContainer = rootView.findViewById(R.id.color_strains_container) as LinearLayout
        colorStrainsScrollContainer =
            rootView.findViewById(R.id.color_strains_scroll_container) as RelativeLayout
        leftPocket = rootView.findViewById(R.id.left_pocket) as ImageView
        rightPocket = rootView.findViewById(R.id.right_pocket) as ImageView
        scrollView = rootView.findViewById(R.id.scroll_view) as HorizontalScrollView
        colorHelpText = rootView.findViewById(R.id.color_help_text) as TextView

        // Stays hidden; its click listener below only sets a local flag.
        nextButton.visibility = View.GONE

        (activity as MainActivity).showLoading()

        // Must run before anything uses toolBarView, because this first-time call is what assigns
        // it.
        configureToolBar(true)

        colorHelpText.text = "TapAColorToSee".localized()
        colorHelpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40.0f))
        (colorHelpText.layoutParams as RelativeLayout.LayoutParams).bottomMargin = Utils.calculateMinWidthScaledValue(10)
        (cubesSetView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = Utils.calculateMinWidthScaledValue(115)

        // The help text starts transparent and gone, and nothing in this file shows it.
        colorHelpText.alpha = 0f
        colorHelpText.visibility = View.GONE


        OverScrollDecoratorHelper.setUpOverScroll(scrollView)

        // Transparent until the init callback fades it in together with the cube grid.
        bottomBar.alpha = 0f

        leftPocket.visibility = View.GONE
        rightPocket.visibility = View.GONE

        bottomBar.layoutParams.height = Utils.getBottomBarHeight()

        nextButton.setText("DonePaintingButtonSketch".localized())

        // Starting count of fully visible stains, reduced below until the side margins are at
        // least as wide as the next button.
        var maxStrainsInfieldsCount =
                resources.getInteger(R.integer.full_visible_strains_count)

        // Measuring with unspecified specs gives the button's natural width before layout has run.
        nextButton.measure(0, 0)
        var nextButtonWidth = nextButton.measuredWidth

        // Fewer strains are fully visible until the side margin leaves room for the next button.
        var optimialStrainsMarginLeftRight =
                Math.round((Utils.screenWidth.toFloat() - (maxStrainsInfieldsCount * Utils.calculateMinWidthScaledValue(76) + (maxStrainsInfieldsCount + 0.5f) * Utils.calculateMinWidthScaledValue(79))) / 2.0f)
        // With raw scale values, screen width 1080, count 6 and button width 200: (1080 − (456 +
        // 513.5)) / 2 rounds to 55. At count 5 it is 133, and at count 4 it is 210, where the loop
        // stops.
        while (optimialStrainsMarginLeftRight < nextButtonWidth) {
            maxStrainsInfieldsCount--
            optimialStrainsMarginLeftRight = Math.round((Utils.screenWidth.toFloat() - (maxStrainsInfieldsCount * Utils.calculateMinWidthScaledValue(76) + (maxStrainsInfieldsCount + 0.5f) * Utils.calculateMinWidthScaledValue(79))) / 2.0f)
        }

        (colorStrainsScrollContainer.layoutParams as RelativeLayout.LayoutParams).marginEnd = optimialStrainsMarginLeftRight
        (colorStrainsScrollContainer.layoutParams as RelativeLayout.LayoutParams).marginStart = optimialStrainsMarginLeftRight

        val project =  AppConfig.currentProject
        currentProject = project
        if (project != null) {
            // Registered before init, so it is in place when initialization completes. The fades
            // are posted through runOnUiThread so the view animations start on the main thread.
            cubesSetView.initCallBack = {
                (activity as MainActivity).hideLoading()

                activity?.runOnUiThread {
                    cubesSetView.cubesContainer.animate().alpha(1f).setDuration(500)
                            .setInterpolator(DecelerateInterpolator())
                    bottomBar.animate().alpha(1f).setDuration(500)
                            .setInterpolator(DecelerateInterpolator())
                }
            }

            cubesSetView.init(project.dimensions.cols, project.dimensions.rows,
                    project.image.outline, project.coloredImageUrl, true, true)

            cubesSetView.bottomOffset = Utils.calculateMinWidthScaledValue(0)

            // The margin depends on the palette index, not the visible position: only palette
            // entry 0 gets no left gap, even if it is gray and gets no stain.
            for ((buttonIndex, colorModel) in project.image.colors?.withIndex() ?: arrayListOf()) {
                if (buttonIndex != 0) {
                    addStrain(colorModel, Utils.calculateMinWidthScaledValue(76))
                } else {
                    addStrain(colorModel)
                }
            }

            if (strainsButtons.size > 0) {
                for ((buttonIndex, button) in strainsButtons.withIndex()) {
                    button.setOnClickListener {
                        // An empty mixture does nothing. One entry gives the single-color message.
                        // Two or more entries use only the first two. An empty kit color name
                        // falls back to the mixture entry's own name.
                        var mixture = realColors[buttonIndex].mixture
                        if (mixture.size > 0) {
                            if (mixture.size > 1) {
                                val mixColor1 = UserSettingsModel.getKitColorForTubeName(mixture[0].tube)
                                val mixColor2 = UserSettingsModel.getKitColorForTubeName(mixture[1].tube)

                                showBlendingMessageBox(if (mixColor1 == "") mixture[0].name else mixColor1, if (mixColor2 == "") mixture[1].name else mixColor2)
                            } else {
                                val mixColor1 = UserSettingsModel.getKitColorForTubeName(mixture[0].tube)

                                showBlendingMessageBox(if (mixColor1 == "") mixture[0].name else mixColor1)
                            }
                        }
                    }
                }
            }

            // When the palette overflows, the pockets are shown and the container keeps its
            // default gravity. Otherwise the stains are centered in the bar.
            if (strainsButtons.size > maxStrainsInfieldsCount) {
                leftPocket.visibility = View.VISIBLE
                rightPocket.visibility = View.VISIBLE
            } else {
                (colorStrainsContainer.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            }

            // Captured by the click lambda, so it persists across clicks. It only ever flips to
            // true once.
            var isNextButtonTapped = false
            nextButton.setOnClickListener {
                if (!isNextButtonTapped) {
                    isNextButtonTapped = true
                }
            }
        }



        return rootView
    }

    /**
     * The first call caches the activity's toolbar and switches it to black buttons, with no
     * title, background, original-image button or color picker. Later calls, such as from
     * onBackPressed on the stage fragment, only show the toolbar.
     */
    override fun configureToolBar(isFirstTime: Boolean) {
        if (isFirstTime) {
            toolBarView = (activity as IActivity).getToolBarView()
            (activity as MainActivity).showToolBar()
            toolBarView.showBlackHelpButton()
            toolBarView.showBlackMenuButton()
            toolBarView.showBlackBackButton()
            toolBarView.hideTitle()
            toolBarView.hideBg(ToolBarView.ANIMATION_ALPHA)
            toolBarView.hideOriginalImageButton()
            toolBarView.hideColorPickerButton()
        } else {
            (activity as MainActivity).showToolBar()
        }
    }

    /**
     * Expects a color string of the form #RRGGBB. It compares characters 1–2, 3–4 and 5–6, so for
     * example #808080 is skipped while #FF8000 gets a stain. A shorter string would make substring
     * throw.
     */
    fun addStrain(colorModel: GalleryItemDataModel.Color, leftMargin: Int = 0) {
        // Gray colors (equal red, green and blue components) get no strain.
        if (colorModel.color.substring(1..2) == colorModel.color.substring(3..4) &&
                colorModel.color.substring(1..2) == colorModel.color.substring(5..6)) {
            return
        }

        val stainColor = Color.parseColor(colorModel.color)
        val colorButton = DropShadowImageView(activity!!)

        // A random rotation of 0–359 degrees makes each stain look different. SRC_ATOP tints only
        // the bitmap's non-transparent pixels.
        colorButton.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.color_stain_blend).rotateAndCrop(Random.nextInt(360).toFloat()))
        colorButton.setColorFilter(stainColor, PorterDuff.Mode.SRC_ATOP)

        // The square side is the bar height minus two 18-unit margins, so with margins it fills
        // the bar exactly. For example, a 180 bar with 18 margins gives a 144 square, and 144 + 36
        // = 180.
        val colorButtonLayoutParams = LinearLayout.LayoutParams(Utils.getBottomBarHeight() - Utils.calculateMinWidthScaledValue(18) * 2, Utils.getBottomBarHeight() - Utils.calculateMinWidthScaledValue(18) * 2)
        colorButtonLayoutParams.topMargin = Utils.calculateMinWidthScaledValue(18)
        colorButtonLayoutParams.bottomMargin = Utils.calculateMinWidthScaledValue(18)
        colorButtonLayoutParams.leftMargin = leftMargin

        colorButton.layoutParams = colorButtonLayoutParams
        colorButton.setBlurRadiusDP(1f)
        colorButton.setOffset(Utils.dpTopx(1f).toFloat())
        // Appending to both lists here keeps the click handler's realColors[buttonIndex] lookup
        // matching the tapped button.
        strainsButtons.add(colorButton)
        realColors.add(colorModel)
        colorStrainsContainer.addView(colorButton)
    }

    /**
     * An empty secondColor selects the single-color message. Color names are wrapped in bold tags
     * before being passed to the localized text. The dialog's only button is labeled GotIt and has
     * an empty action.
     */
    fun showBlendingMessageBox(firstColor: String, secondColor: String = "") {
        var messageText: Spanned = SpannedString("")
        messageText = if (secondColor == "") {
            "PourOneColor".localized("<b>" + firstColor + "</b>")
        } else {
            "PourTwoColors".localized("<b>" + firstColor + "</b>", "<b>" + secondColor + "</b>")
        }
        (activity as MainActivity).showDialogBox(SpannedString(""), messageText, null,
                arrayOf(DialogBoxFragment.DialogBoxButton {
                }.apply { text = "GotIt".localized() })
        )
    }

    companion object {
        /**
         * Tag used to look this fragment up in the fragment manager, in the same way
         * StageFragment.TAG is used in onBackPressed.
         */
        val TAG = "PaintingFragment"
        /**
         * Takes no arguments; all setup happens in onCreateView from AppConfig.currentProject.
         */
        fun newInstance(): PaintingFragment {
            val paintingFragment = PaintingFragment()

            return paintingFragment
        }
    }
}
