/*
 * Shows a list of item strings as full-screen pages in a pager whose swiping can be locked, under
 * a row of dots whose highlighted dot slides as pages scroll. newInstance packs the arguments,
 * onCreate unpacks them, and onCreateView wires the buttons, adapter, dots and entry animation. In
 * PDF mode, zoom scales reported by the adapter decide whether swiping is allowed and whether the
 * dots are visible. A back press first resets a zoomed page; otherwise it reports the current page
 * through the callback, animates out and pops the back stack.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.solroro.canvas.Adapter.FullScreenHorizontalGalleryAdapter
import com.solroro.canvas.Contracts.IExpFragment
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.CommonView.SwipeLockViewPager

import java.io.Serializable
import kotlin.math.abs

class FullscreenHorizontalGallery : Fragment(), BaseFragment
{
	// JvmName keeps this property's getter from clashing on the JVM with Fragment's own
	// getParentFragment method.
	@get:JvmName("getParentFragment_2")
	var parentFragment : IExpFragment? = null
	lateinit var adapter : FullScreenHorizontalGalleryAdapter
	lateinit var viewPager : SwipeLockViewPager
	// Holds one dot view per item in page order; onPageScrolled and the delayed positioning index
	// into it by page position.
	var dotsArray = ArrayList<View>()
	lateinit var dotsContainer : LinearLayout
	var items = ArrayList<String>()
	var downloadItems = ArrayList<String>()
	lateinit var activeDot : ImageView
	lateinit var dotsMainContainer : View
	// Overwritten in onCreate when arguments exist; getBoolean yields false if the key is absent.
	var isPdf = true
	// These two flags let showDots and hideDots ignore repeated calls while the same fade is
	// already running.
	var isDotsShowing = false
	var isDotsHiding = false
	var initialPosition = 0
	
	var backPressedCallback : ((Fragment, Int) -> Unit)? = null
	lateinit var rootView : View
	
	lateinit var btnBack : View
	lateinit var btnHelp : ImageView
	lateinit var btnSendPdf : View
	lateinit var toolBar : View
	
	override fun onCreate(savedInstanceState : Bundle?)
	{
		super.onCreate(savedInstanceState)
		
		// Without arguments every field keeps its default, so the pager starts empty.
		arguments?.let { args ->
			items = args.getStringArrayList(ITEMS) ?: ArrayList()
			downloadItems = args.getStringArrayList(DOWNLOAD_ITEMS) ?: ArrayList()
			isPdf = args.getBoolean(IS_PDF)
			// If reading the callback back throws, the trace is printed and backPressedCallback
			// stays null, so onBackPressed skips it.
			try {
				backPressedCallback = args.getSerializable(BACK_PRESSED_CALLBACK) as ((Fragment, Int)
				-> Unit)
			} catch (e : Exception) {
				e.printStackTrace()
			}
			initialPosition = args.getInt(INITIAL_POSITION)
		}
	}
	

	
	override fun onCreateView(
		inflater : LayoutInflater,
		container : ViewGroup?,
		savedInstanceState : Bundle?) : View
	{
		rootView = inflater.inflate(R.layout.fragment_fullscreen_horizontal_gallery, container, false)
		viewPager = rootView.findViewById(R.id.paper_background_view_pager)
		btnSendPdf = rootView.findViewById(R.id.btn_send_pdf)
		dotsContainer = rootView.findViewById(R.id.dots_container)
		activeDot = rootView.findViewById(R.id.active_dot)
		dotsMainContainer = rootView.findViewById(R.id.dots_main_container)
		btnBack = rootView.findViewById(R.id.btn_back)
		btnHelp = rootView.findViewById(R.id.btn_help)
		toolBar = rootView.findViewById(R.id.toolbar)
		
		// Kept invisible while its position is set below, then shown again once placed.
		dotsMainContainer.visibility = View.INVISIBLE
		
		btnHelp.setOnClickListener {
			IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
		}
		
		btnSendPdf.setOnClickListener {
			var mainActivity = activity as MainActivity
			mainActivity.showLoading()
			// The file to download is picked by the current page index, so downloadItems needs at
			// least as many entries as there are pages.
			Utils.downloadFile(
				activity!!,
				downloadItems[viewPager.currentItem]) { file ->
				(activity as MainActivity).hideLoading()
				// A null file is treated as a failed download; either way the loading indicator
				// was already hidden.
				if (file != null)
				{
					Utils.showPdfShareDialog(file, activity as MainActivity)
				}
				else
				{
					(activity as MainActivity).showErrorMessageBox()
				}
			}
		}
		
		btnBack.setOnClickListener {
			activity?.onBackPressed()
		}
		
		adapter = FullScreenHorizontalGalleryAdapter(items, this, childFragmentManager)
		
		if (isPdf)
		{
			// Arithmetic only, for example windowHeight 2000 and screenWidth 1000 gives y = 1000 +
			// 387.5 = 1387.5.
			dotsMainContainer.y =
				Utils.windowHeight / 2.0f + Utils.screenWidth * 0.775f / 2.0f
		}
		else
		{
			(dotsMainContainer.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			(dotsMainContainer.layoutParams as
			 RelativeLayout.LayoutParams).bottomMargin = Utils.dpTopx(30f)
			// Outside PDF mode the dots are pinned 30dp above the bottom and there is no send
			// button.
			btnSendPdf.visibility = View.GONE
		}
		
		dotsMainContainer.visibility = View.VISIBLE
		
		viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
		{
			override fun onPageScrollStateChanged(state : Int)
			{
			
			}
			
			override fun onPageScrolled(position : Int, positionOffset : Float, positionOffsetPixels : Int)
			{
				if (position < dotsArray.size)
				{
					// Moves from the current page's dot toward the next one by activeDot's width
					// plus the 5dp gap from initDots, scaled by the offset; for example dot x 100,
					// width 20, gap 15px and offset 0.5 gives 117.5.
					activeDot.x =
						dotsArray[position].x + (activeDot.width + (Utils.dpTopx(5f))) * positionOffset
				}
			}
			
			override fun onPageSelected(position : Int)
			{
			
			}
		})
		
		
		adapter.scaleListener = { scale : Float ->
			Log.v("gallery_scale", scale.toString())
			if (isPdf)
			{
				// A scale within 0.02 of 1 counts as unzoomed: 1.015 re-enables swiping and shows
				// the dots, 1.05 locks swiping and hides them.
				if (abs(scale - 1).toDouble() < 0.02)
				{
					viewPager.swipeEnabled = (true)
					showDots()
				}
				else
				{
					viewPager.swipeEnabled = (false)
					hideDots()
				}
			}
		}
		
		viewPager.adapter = adapter
		
		// The entry fades the root in and slides the pager and send button up 50px over 500ms;
		// onBackPressed reverses these values.
		rootView.alpha = 0f
		
		viewPager.translationY = 50f
		btnSendPdf.translationY = 50f
		
		viewPager.animate().translationY(0f).setDuration(500)
		btnSendPdf.animate().translationY(0f).setDuration(500)
		rootView.animate().alpha(1f).setDuration(500)
		
		initDots(items.size)
		
		viewPager.currentItem = initialPosition
		
		// The 50ms delay gives the dot row time to lay out so its x values are measured; a single
		// item always uses dot 0.
		activeDot.postDelayed({
			if (dotsArray.isEmpty()) return@postDelayed
			if(items.size == 1){
				activeDot.x = dotsArray[0].x
			}else{
				activeDot.x = dotsArray[initialPosition].x
			}
		}, 50)
		
		return rootView
	}
	
	override fun configureToolBar(isFirstTime : Boolean)
	{
		super.configureToolBar(isFirstTime)
	}
	
	override fun onBackPressed() : Boolean
	{
		// Finds the live page fragment by the switcher tag built from the pager id and current
		// position; the cast needs that fragment to exist as a
		// FullscreenHorizontalGalleryItemFragment.
		val fragment =
			childFragmentManager.findFragmentByTag("android:switcher:${R.id.paper_background_view_pager}:" +
			                                       "${viewPager.currentItem}")
				as
				FullscreenHorizontalGalleryItemFragment
		// A zoomed page is reset to scale 1 and the gallery stays open.
		if (fragment.photoView.scale != 1f)
		{
			fragment.photoView.setScale(1f)
			showDots()
		}
		else
		{
			backPressedCallback?.invoke(this, viewPager.currentItem)
			viewPager.animate().translationY(50f).setDuration(500)
			dotsMainContainer.animate().translationYBy(50f).setDuration(500)
			btnSendPdf.animate().translationY(50f).setDuration(500)
			
			// The back stack is popped only after the fade ends, so the exit animation plays in
			// full.
			rootView.animate().alpha(0f).setDuration(500).withEndAction {
				activity?.run {
					supportFragmentManager.popBackStack()
				}
			}
		}
		// Returns false on both paths.
		return false
	}
	
	
	fun hideDots()
	{
		if (isDotsHiding)
		{ return }
		// Clearing isDotsShowing lets a later showDots start even mid-fade.
		isDotsHiding = true
		isDotsShowing = false
		dotsMainContainer.clearAnimation()
		dotsMainContainer.animate().alpha(0f).setDuration(150).withEndAction {
			isDotsHiding = false
		}
	}
	
	fun showDots()
	{
		if (isDotsShowing)
		{ return }
		isDotsShowing = true
		isDotsHiding = false
		dotsMainContainer.clearAnimation()
		// Fades in over 250ms, slower than the 150ms hide.
		dotsMainContainer.animate().alpha(1f).setDuration(250).withEndAction {
			isDotsShowing = false
		}
	}
	
	// Each call appends one dot per item, with a 5dp right margin on all but the last; nothing
	// clears dotsArray or the container, and a count of zero adds nothing.
	fun initDots(count: Int)
	{
		if (count > 0)
		{
			for (i in 0 until count)
			{
				val dot = ImageView(context)
				dot.setImageResource(R.drawable.onboarding_slide_dot_disabled)
				val param = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT)
				dot.adjustViewBounds = true
				if (i < count - 1)
				{
					param.rightMargin = Utils.dpTopx(5f)
				}
				dot.layoutParams = param
				dotsContainer.addView(dot)
				dotsArray.add(dot)
			}
		}
	}
	
	companion object
	{
		// These keys are shared by newInstance for writing and onCreate for reading.
		val TAG = "FullscreenHorizontalGallery"
		val ITEMS = "ITEMS"
		val IS_PDF = "IS_PDF"
		val BACK_PRESSED_CALLBACK = "BACK_PRESSED_CALLBACK"
		val INITIAL_POSITION = "INITIAL_POSITION"
		
		val DOWNLOAD_ITEMS = "DOWNLOAD_ITEMS"
		
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @return A new instance of fragment FullscreenHorizontalGallery.
		 */
		fun newInstance(
			items : ArrayList<String>,
			isPdf : Boolean,
			backPressedCallback : (Fragment, Int) -> Unit,
			initialPosition : Int,
			downloadItems : ArrayList<String>?) : FullscreenHorizontalGallery
		{
			val fragment = FullscreenHorizontalGallery()
			val args = Bundle()
			args.putStringArrayList(ITEMS, items)
			args.putBoolean(IS_PDF, isPdf)
			args.putSerializable(BACK_PRESSED_CALLBACK, backPressedCallback as Serializable)
			args.putInt(INITIAL_POSITION, initialPosition)
			// downloadItems is stored only when non-null; otherwise onCreate falls back to an
			// empty list.
			downloadItems?.let {
				args.putStringArrayList(DOWNLOAD_ITEMS, it)
			}
			fragment.arguments = args
			return fragment
		}
	}
}
