/*
 * Runs the onboarding screen: a ViewPager of slide fragments with a dot indicator and a Start
 * button. Page-change callbacks locate the current slide fragment by its tag and play it. They
 * also keep the Start button and dots in step: the end of the last video reveals the button, going
 * back to the third slide hides it again, and reaching the trailing blank page triggers the
 * button's click. The click marks onboarding as shown, switches the main activity to the feed,
 * fades this view out and removes the fragment.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.solroro.canvas.Adapter.OnboardingViewPagerAdapter
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.getElasticOut2
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import kotlin.math.roundToInt

class OnboardingFragment : Fragment(), BaseFragment {
    lateinit var rootView: View
    lateinit var adapter: OnboardingViewPagerAdapter
    lateinit var btnStart: TextView
    lateinit var viewPager: ViewPager
    lateinit var dotsMainContainer: View
    lateinit var dotsContainer: LinearLayout
    lateinit var activeDot: ImageView
    var dotsArray = arrayListOf<View>()

    companion object {
        val TAG = "OnboardingFragment"

        fun newInstance() = OnboardingFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.fragment_onboarding, container, false)
        btnStart = rootView.findViewById(R.id.btn_start)
        viewPager = rootView.findViewById(R.id.view_pager)
        dotsContainer = rootView.findViewById(R.id.dots_container)
        activeDot = rootView.findViewById(R.id.active_dot)
        dotsMainContainer = rootView.findViewById(R.id.dots_main_container)

        // Keeps up to two pages on each side of the current one attached, so their slide fragments
        // can still be found by tag.
        viewPager.offscreenPageLimit = 2

        btnStart.setOnClickListener {
            AppConfig.wasOnboardingShowed = true
            (activity as MainActivity).goToExpFeed(false)
            // Removal waits for the 300 ms fade to end. Allowing state loss lets the commit go
            // through even after the activity has saved its state.
            rootView.animate().alpha(0f).setDuration(300).withEndAction {
                activity?.supportFragmentManager?.beginTransaction()?.remove(this@OnboardingFragment)?.commitNowAllowingStateLoss()
            }
        }

        // 0.5625 is 9/16. diffX is how much the screen's width exceeds a 9:16 area of full height.
        // For example, width 1440 and height 2000 give 1440 - 1125 = 315, so extraX = 158 and the
        // button moves in from the right by that much on top of the 30 dp margin.
        val gradient = 0.5625f
        val defaultMargin = Utils.dpTopx(30f)
        val diffX = Utils.screenWidth - Utils.screenHeight * gradient

        val extraX = if(diffX > 0) (diffX / 2).roundToInt() else 0

        (btnStart.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = defaultMargin + extraX
        // The button starts hidden and 36 dp lower, so it can later slide up to translationY 0.
        btnStart.visibility = View.INVISIBLE
        btnStart.translationY = Utils.dpTopx(36f).toFloat()

        // Five pages: four video slides (indices 0 to 3) and a blank last page. Only the four
        // videos get dots.
        val imageUrls = arrayListOf("slide_01.mp4","slide_02.mp4","slide_03.mp4","slide_04.mp4", "")
        initDots(imageUrls.size-1)

        val listener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // On the blank page (position 4), position is not less than dotsArray.size, so the
                // active dot stays on the last dot.
                if (position < dotsArray.size) {
                    val currentDot = dotsArray[position]
                    // With positionOffset 0.5, the active dot moves half of one dot pitch
                    // (activeDot width plus 5 dp) past the current dot. This assumes the dots are
                    // as wide as activeDot.
                    activeDot.x = currentDot.x + ((activeDot.width + Utils.dpTopx(5f)) * positionOffset)
                }

            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Null when the page's fragment is not attached; every later use of slide is
                // skipped in that case.
                val slide = activity!!.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$position") as OnboardingSlideFragment?
                if(position == imageUrls.size-2) {
                    slide?.apply {
                        videoEndCallBack = {
                            btnStart.visibility = View.VISIBLE
                            btnStart.clearAnimation()
                            btnStart.animate().setStartDelay(200).translationY(0f)
                                    .setInterpolator { getElasticOut2(it)
                                    }.setDuration(1700)
                            dotsMainContainer.clearAnimation()
                            dotsMainContainer.animate().alpha(0f).setDuration(200)
                        }

                    }
                } else {
                    // On any other page, the end callback of slide 3 is cleared, so a video still
                    // finishing there cannot reveal the button.
                    val oldSlide = activity!!.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${imageUrls.size-2}") as OnboardingSlideFragment?
                    oldSlide?.apply {
                        videoEndCallBack = (null)
                    }
                }
                slide?.apply {
                    play()
                }
                // imageUrls.size - 3 is index 2: returning here slides the button down and hides
                // it once the animation ends, and it shows the dots again.
                if(position == imageUrls.size-3) {
                    btnStart.visibility = View.VISIBLE
                    if(btnStart.visibility == View.VISIBLE) {
                        btnStart.clearAnimation()
                        btnStart.animate().setStartDelay(0).translationY(Utils.dpTopx(36f).toFloat()).setInterpolator(DecelerateInterpolator())
                            .setDuration(200).withEndAction {
                                btnStart.visibility = View.INVISIBLE
                            }
                    }
                    dotsMainContainer.clearAnimation()
                    dotsMainContainer.animate().alpha(1f).setDuration(200)
                }

                // Swiping onto the blank index 4 acts like tapping Start.
                if(position == imageUrls.size-1) {
                    btnStart.performClick()
                }
            }

        }

        viewPager.addOnPageChangeListener(listener)

        adapter = OnboardingViewPagerAdapter(activity!!.supportFragmentManager, imageUrls)
        viewPager.adapter = adapter
        // Plays the first slide after 100 ms, giving the pager time to add its fragment. If the
        // fragment is not found by then, nothing plays.
        viewPager.postDelayed({
            val firstSlide = activity!!.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as OnboardingSlideFragment?

            firstSlide?.apply {
                play()
            }
        }, 100)

        btnStart.text = "LetsGo".localized()
        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.welcome)
        return rootView
    }

    /**
     * Adds count disabled dots, with a 5 dp gap after each dot except the last. It records them in
     * dotsArray for onPageScrolled; a count of zero or less adds none.
     */
    fun initDots(count: Int) {
        // Initialize dots
        if (count > 0) {
            for (i in 0 until count) {
                val dot = ImageView(context)
                dot.setImageResource(R.drawable.onboarding_slide_dot_disabled)

                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                if (i < count - 1) {
                    params.rightMargin = Utils.dpTopx(5f)
                }

                dot.layoutParams = params

                dotsContainer.addView(dot)

                dotsArray.add(dot)
            }

        }
    }

    override fun configureToolBar(isFirstTime: Boolean) {
        super.configureToolBar(isFirstTime)
    }

    override fun onBackPressed(): Boolean {
        return true
    }

}
