/*
 * Shows a three-column grid of gallery items supplied by a presenter, with pull-to-refresh,
 * loading more at the end of the list, and a toolbar camera button that opens the system image
 * picker. onCreateView must run configureToolBar first, because it supplies cameraImage, and then
 * setUpRecyclerView, because it creates the adapter; only after that are the view model and
 * presenter created. The presenter calls back through the contract methods, which post the
 * adapter list changes and their notifications to the UI thread. onSaveInstanceState copies the
 * items and the paging offset into the view model, and the restore branch of onCreateView reads
 * them back.
 */
package com.solroro.canvas.View.Fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.R
import com.solroro.canvas.Adapter.GalleryAdapter
import com.solroro.canvas.Contracts.IGalleryContract
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.GalleryViewModel
import com.solroro.canvas.Presenter.GalleryPresenter
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.CropImageActivity
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.ToolBarView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

import java.lang.ref.WeakReference

class GalleryFragment : Fragment(), IGalleryContract.IView, BaseFragment {

    /**
     * Request code passed to startActivityForResult with the image picker intent.
     */
    val RESULT_LOAD_IMAGE = 10
    /**
     * Request code passed to startActivityForResult with the crop intent.
     */
    val RESULT_CROP_IMAGE = 20

    companion object {
        val TAG = "gallery_fragment"
        fun newInstance(): GalleryFragment {
            return GalleryFragment()
        }
    }

    lateinit var toolBarView : ToolBarView

    lateinit var rootView: View
    lateinit var cameraImage: ImageView
    lateinit var adapter: GalleryAdapter
    /**
     * Snapshot of the adapter items, taken just before the image picker starts; it is saved to and
     * restored from the view model.
     */
    var lastAdapterItems: ArrayList<GalleryItemDataModel> = ArrayList()
    /**
     * Lets only one click be handled at a time. recyclerClickCallback clears it before returning,
     * but personalPhotoCallback leaves it set until the picker's result comes back.
     */
    var clickListenersLocked = false

    var toolBarHeight = ToolBarView.TOOLBAR_HEIGHT
    /**
     * Top padding given to the list in setUpRecyclerView; onCreateView later sets the top padding
     * to 0.
     */
    var categoriesPadding = minWidthScaled(160)
    val recyclerBottmPadding = minWidthScaled(190)

    /**
     * True while the spinner is shown; the item touch listener then intercepts every gesture, so
     * the list neither scrolls nor passes taps to its items.
     */
    var isScrollFreezed = false

    // Preset Values
    var spanCount = 3

    // UI Elements
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var loadingView: SimpleDraweeView
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var rootLt: RelativeLayout
    lateinit var toolBarSpace : View

    /**
     * Obtained through ViewModelProvider, so it outlives the fragment's view across recreation
     * and carries the items back.
     */
    var viewModel : GalleryViewModel? = null

    // PRESENTER
    var presenter : IGalleryContract.IPresenter? = null

    /**
     * Always returns true after hiding the activity toolbar.
     */
    override fun onBackPressed(): Boolean{
        (activity as MainActivity).hideToolBar()
        return true
    }

    fun checkBackButton() {
        toolBarView.showBlackBackButton()
    }

    //--------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.gallery)
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        loadingView = rootView.findViewById(R.id.loading_view)
        rootLt = rootView.findViewById(R.id.root_lt)
        toolBarSpace = rootView.findViewById(R.id.toolbar_space)

        // Must come before the next line: cameraImage is lateinit and is only assigned inside
        // configureToolBar.
        configureToolBar(true)
        cameraImage.visibility = View.GONE

        //-------------
        AppConfig.lastScreen = AppConfig.SCREEN.GALLERY
        cameraImage.setOnClickListener { personalPhotoCallback() }
        toolBarSpace.layoutParams.height = toolBarHeight
        // Centres the button over the first column, minus half the toolbar height. With a 1080 px
        // screen, 3 spans and a 120 px toolbar height: 1080 / 6 - 60 = 120.
        val locationX = Utils.getScreenWidth() / (spanCount * 2f) - toolBarHeight / 2f
        cameraImage.translationY = toolBarHeight.toFloat()
        cameraImage.translationX = locationX
        // The button starts transparent as well as GONE.
        cameraImage.alpha = 0f
        //--------------------------------------
        setUpRecyclerView()
        viewModel = ViewModelProvider(this).get(GalleryViewModel::class.java)
        // context!! throws if the fragment is not attached at this point.
        presenter = GalleryPresenter(WeakReference(context!!), WeakReference(this))

        // On a fresh start, or when the view model holds no items, data is requested and the list
        // is frozen behind the spinner. Otherwise the items and offset are restored from the view
        // model instead.
        if(savedInstanceState == null || viewModel?.adapterItems.isNullOrEmpty()) {
            presenter!!.viewLoaded()
            showSpinner()
        } else {
            hideSpinner()
            try{
                viewModel?.adapterItems?.let {
                    adapter.items.clear()
                    adapter.addItems(it)
                }
                lastAdapterItems = viewModel?.lastAdapterItems ?: ArrayList()
                presenter?.setDataOffset(viewModel?.dataOffset ?: 0)

            }catch (e : Exception){
                Log.v(TAG, e.message ?: "")
            }

        }
        // Replaces the top padding set in setUpRecyclerView with 0 and keeps the bottom padding.
        recyclerView.setPadding(recyclerView.paddingLeft, 0, recyclerView.paddingRight, recyclerBottmPadding)

        initLoadingAnimation()
        return rootView
    }

    override fun configureToolBar(isFirstTime: Boolean) {
        toolBarView = (activity as IActivity).getToolBarView()
        toolBarView.hideTitle()
        cameraImage = toolBarView.cameraImage
        toolBarView.showBg(ToolBarView.ANIMATION_ALPHA)
        toolBarView.hideOriginalImageButton()
        toolBarView.hideColorPickerButton()
        toolBarView.hideMenuButton(false)
        toolBarView.showBlackHelpButton()
        checkBackButton()
        (activity as MainActivity).showToolBar()
    }

    fun initLoadingAnimation( ) {
        loadingView.visibility = View.GONE
        loadingView.layoutParams.height = Utils.calculateMinWidthScaledValue(50)
        loadingView.layoutParams.width = Utils.calculateMinWidthScaledValue(160)
        (loadingView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = Utils.calculateMinWidthScaledValue(20)
        // Plays an animated WebP from the app assets on repeat; the view stays GONE until
        // showLoadingMoreAnim.
        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("asset:///loading.webp"))
                .setAutoPlayAnimations(true)
                .build()
        loadingView.controller = controller
    }

    fun setUpRecyclerView(){
        gridLayoutManager = GridLayoutManager(activity, spanCount, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.setPadding(recyclerView.paddingLeft, categoriesPadding, recyclerView.paddingRight, recyclerBottmPadding)
        recyclerView.clipToPadding = false
        val space = resources.getDimension(R.dimen.gallery_item_padding).toInt()
        val paint = Paint()
        paint.color = Color.TRANSPARENT

        // Paints a rectangle the width of the item spacing to the left of every item at layout
        // position 1, 4, 7 and so on (position % 3 == 1), excluding position 0. The inclusive loop
        // reaches index childCount, where getChildAt returns null and ?.let skips it.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration(){
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
                for( i in 0..parent.childCount){
                    val view = parent.getChildAt(i)
                    view?.let {
                        val holder = parent.getChildLayoutPosition(view)
                        if(holder != 0 && holder % spanCount == 1 && holder <= adapter.itemCount){
                            c.drawRect((it.left - space).toFloat(), it.top.toFloat(), it.left.toFloat(),
                                    it.bottom.toFloat(), paint)
                        }
                    }
                }

            }
        })

        // dpTopx (1000 dp in pixels) is added to the first item's window y. round, one fifth of
        // the screen height, is the pull distance that triggers a refresh.
        val dpTopx = Utils.dpTopx(1000f)
        val round = Math.round((Utils.getScreenHeight() / 5f))
        var isFingerOnscreen = false
        var lastOffset = 0
        // Records whether a finger is down. On release, a pull past the threshold resets
        // lastOffset and asks the presenter for fresh data. It returns false, so the RecyclerView
        // still handles the touch itself.
        recyclerView.setOnTouchListener { view, motionEvent ->
            when(motionEvent.action){
                MotionEvent.ACTION_MOVE , MotionEvent.ACTION_DOWN -> {
                    isFingerOnscreen = true
                }
                MotionEvent.ACTION_UP -> {
                    isFingerOnscreen = false

                    if(lastOffset > round){
                        lastOffset = 0
                        Log.v("swipe_tag","refresh!!")
                        presenter?.updateRequested() ?: return@setOnTouchListener false
                    }
                }
            }
            false
        }

        // Returning true from onInterceptTouchEvent routes the gesture to this listener's empty
        // onTouchEvent instead of the list's own scrolling.
        recyclerView.addOnItemTouchListener(object: RecyclerView.OnItemTouchListener{
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return isScrollFreezed//list is not scrollable - we don't wanna draw deep inside!
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        })

        var maxDyDown = 0
        // Extra rows of slack for end detection: with 30 items, loading more starts once the last
        // visible position is 28 or more.
        val trashHold = 1

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                maxDyDown -= dy
                val lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                // Non-null only while position 0 is laid out, that is, while the list is near its
                // top.
                val firstItem = gridLayoutManager.findViewByPosition(0)
                val topLoc = IntArray(2)
                firstItem?.let {
                    firstItem.getLocationInWindow(topLoc)
                    if(isFingerOnscreen) {
                        // Updated only while dragging. Example: first item at window y 300,
                        // recycler y 100 and dpTopx 2000 give 300 + 2000 - 100 = 2200.
                        lastOffset = Math.round(topLoc[1].toFloat() + dpTopx - recyclerView.y)
                    }
                } ?: let {
                    // Runs only when the first item is off screen and the list moves down. It
                    // fires on every such scroll event, not just once.
                    if(dy > 0) {
                        if(lastVisibleItem + trashHold >= adapter.itemCount - 1) {
                            presenter?.scrollReachedEnd()
                        }
                    }
                }
            }
        })

        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The adapter starts empty, and activity!! throws if the fragment is detached. Stable ids
        // require GalleryAdapter to return a fixed id for each item.
        adapter =  GalleryAdapter(ArrayList(), activity!! as Context, recyclerClickCallback, recyclerView)
        adapter.setHasStableIds(true)

        recyclerView.adapter = adapter
    }

    /**
     * Opens the item's experience page above the gallery and adds it to the back stack. Items
     * without an experience are ignored. The lock is taken and released within the same
     * synchronous call.
     */
    val recyclerClickCallback: (Int) -> Unit = {pos: Int ->
        if(!clickListenersLocked) {
            clickListenersLocked = true
            val item = adapter.items[pos]
            if(item.experience != null) {
                val expFragment = ExpPageFragment.newInstance(item.experience!!)
                val mainActivity = activity as MainActivity
                mainActivity.hideToolBar()
                mainActivity.supportFragmentManager.beginTransaction()
                        .add(R.id.gallery_fragment_container, expFragment, ExpPageFragment.TAG)
                        .addToBackStack(ExpPageFragment.TAG)
                        .commit()
            }
            clickListenersLocked = false
        }
    }

    /**
     * Copies the current items into lastAdapterItems, then launches the picker. If context is
     * null, nothing starts and the lock stays set.
     */
    val personalPhotoCallback: () -> Unit = {
        if(!clickListenersLocked) {
            clickListenersLocked = true
            context?.let {
                lastAdapterItems = ArrayList()
                lastAdapterItems.addAll(adapter.items)
                startActivityForResult(
                        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        RESULT_LOAD_IMAGE)
            }

        }
    }

    /**
     * A cancelled picker undoes its flow through the presenter; any other result only releases the
     * click lock.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_CANCELED) {
            presenter?.pictureSelectCancelled()
        } else {
            clickListenersLocked = false
        }
    }

    /*  CONTRACT    */

    var lockBottomBar = false

    /**
     * The old size is read before appending, so the inserted range starts there: 30 existing items
     * plus 15 new ones notify positions 30 to 44. The list change and the notification are both
     * posted to the UI thread.
     */
    override fun addGalleryItems(items: ArrayList<GalleryItemDataModel>) {
        activity?.runOnUiThread {
            val size = adapter.items.size
            adapter.addItems(items)
            adapter.notifyItemRangeInserted(size, items.size)
        }
    }

    /**
     * Replaces every item and then scrolls so position 1 sits at the top edge.
     */
    override fun setGalleryItems(items: ArrayList<GalleryItemDataModel>) {
        activity?.runOnUiThread {
            adapter.items.clear()
            adapter.items.addAll(items)
            adapter.notifyDataSetChanged()
            lockBottomBar = false
            gridLayoutManager.scrollToPositionWithOffset(1, 0)
        }
    }

    /**
     * Also freezes scrolling; hideSpinner undoes both.
     */
    override fun showSpinner() {
        isScrollFreezed = true
        if(activity is MainActivity) {
            (activity as MainActivity).showLoading()
        }
    }

    override fun hideSpinner() {
        isScrollFreezed = false
        if(activity is MainActivity) {
            (activity as MainActivity).hideLoading()
        }
    }

    override fun showLoadingMoreAnim() {
        activity?.runOnUiThread {
            loadingView.visibility = View.VISIBLE
        }
    }

    override fun hideLoadingMoreAnim() {
        activity?.runOnUiThread {
            loadingView.visibility = View.GONE
        }
    }

    /**
     * Undoes the picker flow: unfreezes the list, hides the toolbar, pops the back stack and
     * releases the click lock.
     */
    override fun pictureSelectCancelled() {
        hideSpinner()
        (activity as MainActivity).hideToolBar()
        activity?.supportFragmentManager?.popBackStack()
        clickListenersLocked = false
    }

    override fun showUnknownError() {
        (activity as MainActivity).showErrorMessageBox()
    }

    /**
     * Passes the image URI as a string. When bb is given, its four edges are sent as separate
     * float extras; otherwise the crop screen gets no initial rectangle.
     */
    override fun startCropper(image: Uri, bb: Rect?) {
        hideSpinner()
        val cropIntent = Intent(context, CropImageActivity::class.java)
        cropIntent.putExtra(CropImageActivity.SOURCE_URL, image.toString())
        bb?.let {
            cropIntent.putExtra(CropImageActivity.INIT_RECT_LEFT, it.left.toFloat())
            cropIntent.putExtra(CropImageActivity.INIT_RECT_TOP, it.top.toFloat())
            cropIntent.putExtra(CropImageActivity.INIT_RECT_RIGHT, it.right.toFloat())
            cropIntent.putExtra(CropImageActivity.INIT_RECT_BOTTOM, it.bottom.toFloat())
            Log.v("FACE_RECT", "${it.left} ${it.top} ${it.right} ${it.bottom}")
        }
        startActivityForResult(cropIntent, RESULT_CROP_IMAGE)
    }

    /**
     * Posted to the UI thread so the presenter may call it from any thread.
     */
    override fun updatePictureAtPosition(position: Int) {
        activity?.runOnUiThread {
            Log.v("Main", "Notyfying item $position")
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Pairs with the restore branch in onCreateView; the offset falls back to 0 when there is no
     * presenter.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel?.lastAdapterItems = lastAdapterItems
        viewModel?.adapterItems = adapter.items
        viewModel?.dataOffset = presenter?.getDataOffset() ?: 0
    }
}
