/*
 * Lets the user pick one of two orientation options before moving on to the base layer stage.
 * onCreateView allows landscape on the activity, shows both preview images in grayscale and hides
 * the next button. Tapping a side stores its value in selectedOrientation, restores that image's
 * colors and fades in the next button. The next button compares that value with the activity's
 * requestedOrientation and either proceeds at once or offers a rotate dialog, whose callback looks
 * this fragment up by TAG and proceeds after a delay. Back restores portrait, hides the toolbar
 * and removes the fragment.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.NextButton
import com.solroro.canvas.View.Layout.ToolBarView

class OrientationFragment : Fragment(), BaseFragment {

    companion object {
        /**
         * The rotate dialog's callback finds this fragment by this tag, so the delayed step only
         * runs when the fragment is registered under it.
         */
        val TAG = "orientation_fragment"

        fun newInstance(): OrientationFragment {
            val fragment = OrientationFragment()
            return fragment
        }
    }

    lateinit var rootView: View
    lateinit var toolBarView: ToolBarView
    lateinit var leftButton: View
    lateinit var rightButton: View
    lateinit var leftDash: ImageView
    lateinit var rightDash: ImageView
    lateinit var leftImage: ImageView
    lateinit var rightImage: ImageView
    lateinit var nextButton: NextButton
    lateinit var bottomBar: RelativeLayout
    lateinit var filterGrayScale: ColorMatrixColorFilter
    lateinit var filterNormal: ColorMatrixColorFilter

    /**
     * Set to 0 by the left button and 8 by the right one, and compared directly with
     * requestedOrientation; it starts at 0, but next stays hidden until a side is tapped.
     */
    var selectedOrientation = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_orientation, container, false)

        // 가로모드를 사용할 수 있게 한다.
        (activity as MainActivity).enableLandscapeOrientation()

        leftButton = rootView.findViewById(R.id.btn_left) as View
        rightButton = rootView.findViewById(R.id.btn_right) as View
        leftDash = rootView.findViewById(R.id.left_dash) as ImageView
        rightDash = rootView.findViewById(R.id.right_dash) as ImageView
        leftImage = rootView.findViewById(R.id.image_left) as ImageView
        rightImage = rootView.findViewById(R.id.image_right) as ImageView
        nextButton = rootView.findViewById(R.id.next_button) as NextButton
        bottomBar = rootView.findViewById(R.id.bottombar) as RelativeLayout

        // Records this screen as the last one shown in shared app state.
        AppConfig.lastScreen = AppConfig.SCREEN.ORIENTATION

        // showNextButton checks for GONE to decide whether to fade the button in, so it must start
        // out GONE.
        nextButton.visibility = View.GONE

        configureToolBar(true)

        bottomBar.layoutParams.height = Utils.getBottomBarHeight()

        nextButton.setText("NEXT".localized())

        // Saturation 0 strips all color for the unselected look, while saturation 1 leaves colors
        // unchanged for the selected side.
        filterGrayScale = ColorMatrix().also { it.setSaturation(0f) }.run { ColorMatrixColorFilter(this) }
        filterNormal = ColorMatrix().also { it.setSaturation(1f) }.run { ColorMatrixColorFilter(this) }

        leftImage.colorFilter = filterGrayScale
        rightImage.colorFilter = filterGrayScale

        // Posted so it runs after layout, once the button's x and width are measured; run
        // directly, both would still be 0 and the dash would not line up under the button.
        leftButton.post {
            leftDash.x = leftButton.x
            leftDash.layoutParams = leftDash.layoutParams.also { it.width = leftButton.width }
        }

        rightButton.post {
            rightDash.x = rightButton.x
            rightDash.layoutParams = rightDash.layoutParams.also { it.width = rightButton.width }
        }

        leftButton.setOnClickListener {
            selectedOrientation = 0
            leftImage.colorFilter = filterNormal
            rightImage.colorFilter = filterGrayScale
            showNextButton()
        }
        rightButton.setOnClickListener {
            selectedOrientation = 8
            leftImage.colorFilter = filterGrayScale
            rightImage.colorFilter = filterNormal
            showNextButton()
        }


        // If the activity is not already in the chosen orientation, the user is asked to rotate
        // first; otherwise the flow goes straight on.
        nextButton.setOnClickListener { v ->
            if (activity!!.requestedOrientation != selectedOrientation) {
                showOrientationMessageBox()
            } else {
                goNext()
            }
        }

        return rootView
    }

    override fun configureToolBar(isFirstTime: Boolean) {
        // Toolbar shows only white back and help buttons over a hidden background.
        toolBarView = (activity as IActivity).getToolBarView()
        toolBarView.hideBg()
        toolBarView.hideMenuButton()
        toolBarView.hideTitle()
        toolBarView.showWhiteBackButton()
        toolBarView.showWhiteHelpButton()
        (activity as MainActivity).showToolBar()
    }

    override fun onBackPressed(): Boolean {
        (activity as MainActivity).enablePortraitOrientation()
        (activity as MainActivity).hideToolBar()
        activity?.supportFragmentManager?.beginTransaction()?.let {
            it.remove(this)
            it.commit()
        }

        return false
    }

    fun showNextButton() {
        // Only the first selection animates from alpha 0 to 1 over 300 ms; later taps find the
        // button visible and leave it as is.
        if (nextButton.visibility == View.GONE) {
            nextButton.alpha = 0f
            nextButton.visibility = View.VISIBLE
            nextButton.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
        }
    }

    fun showOrientationMessageBox() {
        (activity as MainActivity)
                .showDialogBox(
                        body = "RotateDescription".localized()
                        , buttons = arrayOf(
                            DialogBoxFragment.DialogBoxButton {
                                // The callback receives the dialog and goes through its activity,
                                // then finds this fragment again by TAG; the safe cast yields null
                                // if none is found, so nothing proceeds.
                                if (it.activity is MainActivity) {
                                    (it.activity as MainActivity).rotateApp()
                                    ((it.activity as MainActivity).supportFragmentManager.findFragmentByTag(TAG) as? OrientationFragment)?.goNextWithDelay()
                                }
                            }.also { it.text = "RotateAppButton".localized() }
                        )
                )

    }

    fun goNextWithDelay() {
        // Posts goNext 500 ms later on the main thread, giving the rotation time before the next
        // stage is shown.
        Handler(Looper.getMainLooper()).postDelayed({
            goNext()
        }, 500)
    }

    fun goNext() {
        // Sets the shown flag before switching to the base layer stage.
        AppConfig.wasOrientationScreenShowed = true
        (activity as MainActivity).showBaseLayerStage()
    }

    fun showErrorMessageBox() {
        (activity as MainActivity).showErrorMessageBox()
    }

}
