/*
 * Shows a feed of experience items in a single-column list, fed by a presenter that calls back
 * into setItems and addItems. One instance can be the root feed or a sub feed. A sub feed is
 * pushed into the root's child fragment manager, and nested sub feeds go into the same manager
 * through parentFM, so the root can pop them all on back or on reload. Flags such as
 * isMainHomeFeed, isSubFeed, subFeedId and feedItems must be set on a new instance before
 * onCreateView runs, because that method reads them to set up the presenter and the first load.
 * The bottom bar switches the global AppConfig.isEventFeed mode and reloads after a delay.
 * isBottomBarLocked ignores further bar taps until setItems finishes.
 */
package com.solroro.canvas.View.Fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.ExperienceFeedAdapter
import com.solroro.canvas.Contracts.IExperienceFeedContract
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Presenter.ExperienceFeedPresenter
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.WebActivity
import com.solroro.canvas.View.Fragment.Login.LoginFragment

import java.lang.ref.WeakReference

import me.yokeyword.swipebackfragment.SwipeBackFragment

class ExperienceFeedFragment: SwipeBackFragment(), BaseFragment, IExperienceFeedContract.IView {

    /* Views */
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var titleImage: ImageView
    lateinit var adapter: ExperienceFeedAdapter
    lateinit var gridLayoutManager: StaggeredGridLayoutManager
    lateinit var rootView: View
    lateinit var btnHelp: ImageView
    lateinit var btnBackToProject: ImageView
    lateinit var btnMenu: View
    lateinit var bottomBar: View
    lateinit var btnHomeFeed: View
    lateinit var btnEventFeed: View
    lateinit var btnHomeFeedImage: ImageView
    lateinit var btnHomeFeedText: TextView
    lateinit var btnEventFeedImage: ImageView
    lateinit var btnEventFeedText: TextView
    lateinit var overlayView: View
    lateinit var btnBack: View
    lateinit var btnSavedVideos: ImageView

    /* Presenter */
    var presenter: IExperienceFeedContract.IPresenter? = null

    /* Vars */
    var isBottomBarLocked = false
    /**
     * When true and AppConfig.token is empty, tapping any item other than type 2 or 4 asks the
     * user to log in first. The value is kept across recreation through onSaveInstanceState.
     */
    var mIsFeedProtected: Boolean = false
    /**
     * Read in onCreateView and setItems: it decides the start overlay, the saved-videos button,
     * the title image and the one-time entrance animation.
     */
    var isMainHomeFeed: Boolean = false
    /**
     * Set to true by showSubFeed on the new instance. It hides the menu button, shows the back
     * button, keeps the bottom bar untouched and wraps the root view for swipe-back.
     */
    var isSubFeed: Boolean = false
    /**
     * Stays true from reload() until the preload callback in setItems runs. This keeps the
     * entrance animation to the first load only.
     */
    var isReloading: Boolean = false
    /**
     * Passed to presenter.setFeedId in onCreateView. It stays empty for the root feed.
     */
    var subFeedId: String = ""
    /**
     * When not empty, onCreateView pushes a sub feed with this id right after the feed's own
     * setup.
     */
    var startSubFeedId: String = ""
    /**
     * When set before onCreateView, these items are shown directly and presenter.viewLoaded is
     * skipped.
     */
    var feedItems: ArrayList<ExperienceFeedDataModel.FeedItem>? = null
    /**
     * The child manager of the root feed. Sub feeds add nested sub feeds here, so they all share
     * one back stack.
     */
    var parentFM: FragmentManager? = null

    override fun setIsFeedProtected(isProtected: Boolean) {
        mIsFeedProtected = isProtected
    }

    /**
     * Saves only the flags and ids. onCreateView reads the same keys back and uses false or ""
     * when a key is missing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("isMainHomeFeed", this.isMainHomeFeed)
        outState.putBoolean("isSubFeed", this.isSubFeed)
        outState.putBoolean("mIsFeedProtected", this.mIsFeedProtected)
        outState.putString("subFeedId", this.subFeedId)
        outState.putString("startSubFeedId", this.startSubFeedId)
    }

    /**
     * Binds every view first, then restores state, then builds the presenter with the flags, then
     * sets up the list. Only after that does it load data, so every later step finds its views and
     * flags ready.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.fragment_experience_feed, container, false)
        this.recyclerView = this.rootView.findViewById(R.id.recycler_view)
        this.titleImage = this.rootView.findViewById(R.id.title_image)
        this.overlayView = rootView.findViewById(R.id.overlay_view)
        this.btnHelp = this.rootView.findViewById(R.id.btn_help)
        this.btnBackToProject = this.rootView.findViewById(R.id.btn_back_to_project)
        this.btnMenu = this.rootView.findViewById(R.id.btn_menu)
        this.bottomBar = this.rootView.findViewById(R.id.bottom_bar)
        this.btnHomeFeed = this.rootView.findViewById(R.id.btn_home_feed)
        this.btnEventFeed = this.rootView.findViewById(R.id.btn_event_feed)
        this.btnHomeFeedImage = this.rootView.findViewById(R.id.btn_home_feed_image)
        this.btnHomeFeedText = this.rootView.findViewById(R.id.btn_home_feed_text)
        this.btnEventFeedImage = this.rootView.findViewById(R.id.btn_event_feed_image)
        this.btnEventFeedText = this.rootView.findViewById(R.id.btn_event_feed_text)
        this.btnBack = this.rootView.findViewById(R.id.btn_back)
        this.btnSavedVideos = this.rootView.findViewById(R.id.btn_saved_videos)

        /* check color of btnSavedVideos */
        checkSavedVideosButtonColor()

        // Restored values replace anything set on the instance before the fragment was recreated.
        if (savedInstanceState != null) {
            this.isMainHomeFeed = savedInstanceState.getBoolean("isMainHomeFeed", false)
            this.isSubFeed = savedInstanceState.getBoolean("isSubFeed", false)
            this.mIsFeedProtected = savedInstanceState.getBoolean("mIsFeedProtected", false)
            this.subFeedId = savedInstanceState.getString("subFeedId", "")
            this.startSubFeedId = savedInstanceState.getString("startSubFeedId", "")
        } else {
            // A fresh root feed starts fully covered by the overlay, which hideLoading fades out.
            // In home mode the title also starts hidden, so the entrance animation in setItems can
            // fade it in.
            if (this.isMainHomeFeed) {
                overlayView.alpha = 1.toFloat()
                if (!AppConfig.isEventFeed) {
                    titleImage.alpha = 0.toFloat()
                }
            } else {
                overlayView.alpha = 0.toFloat()
                overlayView.visibility = View.GONE
            }
        }

        if (this.isMainHomeFeed) {
            this.btnSavedVideos.setOnClickListener {
                (activity as MainActivity).showSavedVideosScreen()
            }
        } else {
            btnSavedVideos.visibility = View.GONE
        }

        // The presenter holds the view through a WeakReference. It gets the flags right after it
        // is built, before viewLoaded or updateRequested can run.
        this.presenter = ExperienceFeedPresenter(WeakReference(this))
        this.presenter!!.setIsMainHomeFeed(isMainHomeFeed)
        this.presenter?.setFeedId(this.subFeedId)

        // The bar stays hidden and pushed down by 500 px until setItems decides. showBottomBar
        // sets the offset back to 0.
        bottomBar.visibility = View.INVISIBLE
        bottomBar.translationY = 500.toFloat()

        setUpRecyclerView()

        btnEventFeedText.text = "MyEvent".localized()
        btnHomeFeedText.text = "Home".localized()

        // The button is highlighted at once. A reload happens only when the mode really changes or
        // sub feeds are open, and the lock set here is cleared only at the end of setItems.
        btnEventFeed.setOnClickListener {

            selectEventFeedButton()

            if (!AppConfig.isEventFeed || childFragmentManager.backStackEntryCount > 0) {
                if (isBottomBarLocked) {
                    return@setOnClickListener
                }
                isBottomBarLocked = true

                AnalyticsUtils.logAmplitudeEvent(
                        AnalyticsTypes.Event.expFeedBarTapped,
                        hashMapOf(
                                AnalyticsTypes.Parameter.button to btnEventFeedText.text.toString()
                        )
                )

                // The global mode is switched before the reload, so the presenter's update and
                // setItems both see the new mode.
                AppConfig.isEventFeed = true


                showLoading(true)
                // The 1000 ms delay here is added to the 1000 ms delay inside reload. reload(true)
                // first pops every sub feed.
                rootView.postDelayed( {
                    reload(true)
                }, 1000)
            }
        }

        btnHomeFeed.setOnClickListener {

            selectHomeFeedButton()

            // Mirror of the event button: reloads only when leaving event mode or when sub feeds
            // are open.
            if (AppConfig.isEventFeed || childFragmentManager.backStackEntryCount > 0) {
                if (isBottomBarLocked) {
                    return@setOnClickListener
                }
                isBottomBarLocked = true

                AnalyticsUtils.logAmplitudeEvent(
                        AnalyticsTypes.Event.expFeedBarTapped,
                        hashMapOf(
                                AnalyticsTypes.Parameter.button to btnHomeFeedText.text.toString()
                        )
                )

                AppConfig.isEventFeed = false
                showLoading(true)
                rootView.postDelayed( {
                    reload(true)
                }, 1000)
            }
        }

        // The first highlight follows the global mode, which outlives this fragment.
        if (AppConfig.isEventFeed) {
            selectEventFeedButton()
        } else {
            selectHomeFeedButton()
        }

        btnMenu.setOnClickListener {
            (activity as MainActivity).toggleMenu()
        }

        btnHelp.setOnClickListener{
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        // Reads the flow for the current project's product from the config path
        // "products/<product>/flow". The Stages flow goes back through checkLastState(false), any
        // other flow opens the slide show, and nothing happens when there is no current project.
        btnBackToProject.setOnClickListener {
            AppConfig.currentProject?.let {
                val productFlow = AppConfig.getStringByPath("products/" + it.product + "/flow")
                // check flow
                if (productFlow == ExperienceFeedDataModel.ExpFlow.Stages.name) {
                    (activity as MainActivity).checkLastState(false)
                } else {
                    (activity as MainActivity).startPaperSlideShow(it)
                }
            }
        }
        // Starts hidden. checkBackToProject shows it in onResume and after a reload.
        btnBackToProject.visibility = View.GONE

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        if (isSubFeed) {
            btnMenu.visibility = View.GONE
        } else {
            btnBack.visibility = View.GONE
        }

        // Items handed over by showSubFeed skip the presenter's first load.
        if (feedItems != null){
            setItems(feedItems!!)
        } else {
            presenter?.viewLoaded()
        }

        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.expFeed)

        if (startSubFeedId != "") {
            showSubFeed(startSubFeedId, null)
            startSubFeedId = ""
        }

        // Only sub feeds are wrapped, so only they can be closed by swiping.
        return if (isSubFeed) {
            attachToSwipeBack(rootView)
        } else {
            rootView
        }
    }

    fun setUpRecyclerView() {
        // One span in the vertical direction gives a single-column list. The adapter starts empty
        // and is filled by setItems and addItems.
        gridLayoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)

        recyclerView.layoutManager = gridLayoutManager
        // context!! requires the fragment to be attached. It is, while onCreateView runs.
        adapter = ExperienceFeedAdapter(ArrayList(), context!!)
        adapter.isMainHomeFeed = isMainHomeFeed
        recyclerView.adapter = adapter

        // After logging the tapped item, this applies the login gate. Example: the token is "",
        // the feed is protected and the item type is 0, so the item is stored in
        // AppConfig.lastFeedItemBeforeLogin and login opens. Types 2 and 4 go straight through.
        adapter.itemClickListener = { pos ->
            AnalyticsUtils.logAmplitudeEvent(
                    AnalyticsTypes.Event.feedItemTap,
                    hashMapOf(
                            AnalyticsTypes.Parameter.exp_id to adapter.items.get(pos).id,
                            AnalyticsTypes.Parameter.exp_name to adapter.items.get(pos).name,
                            AnalyticsTypes.Parameter.exp_type to adapter.items.get(pos).type
                    )
            )

            val item = adapter.items.get(pos)
            if (AppConfig.token == "" && this.mIsFeedProtected) {
                if (item.type != 2 && item.type != 4) {
                    AppConfig.lastFeedItemBeforeLogin = item
                    this.showLoginOnFeedItemClick()
                } else {
                    this.handleFeedItemClick(item)
                }
            } else {
                this.handleFeedItemClick(item)
            }
        }

        // The touch and scroll listeners below share these locals to build pull-to-refresh.
        // touchLimit is one fifth of the screen height, for example 400 px on a 2000 px screen.
        var isFingerOnscreen = false

        val touchLimit = Math.round(Utils.screenHeight / 5f)
        var lastOffset = 0

        recyclerView.setOnTouchListener { _, motionEvent ->

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    isFingerOnscreen = true
                }
                MotionEvent.ACTION_MOVE -> {
                    isFingerOnscreen = true
                }
                // Lifting the finger after a pull deeper than touchLimit reloads without removing
                // sub feeds. lastOffset is reset so the next lift does not reload again.
                MotionEvent.ACTION_UP -> {
                    isFingerOnscreen = false
                    if (lastOffset > touchLimit) {
                        lastOffset = 0
                        Log.v("swipe_tag", "refresh!!")
                        reload()
                    }
                }
            }

            // Returning false leaves the touch to the RecyclerView, so scrolling and the
            // overscroll bounce still work.
            false
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                super.onScrolled(recyclerView, dx, dy)

                // Uses the view at adapter position 1, the same position setItems scrolls to, as
                // the anchor. When it is not laid out, neither the title nor lastOffset changes.
                gridLayoutManager.findViewByPosition(1)?.let { v ->
                    val pos = IntArray(2)
                    v.getCorrectLocationInWindow(pos)
                    // The title is hidden once the anchor's window y is more than 8 dp above the
                    // title's y.
                    if (pos[1] + Utils.dpTopx(8f) < titleImage.y) {
                        titleImage.visibility = View.GONE
                    } else {
                        titleImage.visibility = View.VISIBLE
                    }
                    if (isFingerOnscreen) {
                        // The offset is recorded only while touching. Example: anchor at y 900,
                        // list at y 100 with top padding 50 gives 750, which is above a 400 limit,
                        // so the next lift reloads.
                        lastOffset = Math.round(pos[1] - recyclerView.y - recyclerView.paddingTop)
                    }
                }
            }
        })

    }

    /**
     * Picks the action by item type. Types 0 and 1 open a page fragment in the activity's
     * exp_page_container. Type 2 joins an event with the item's code, or "" when there is none.
     * Type 3 opens a sub feed, and type 4 opens the URL in WebActivity. Any other type does
     * nothing, but the menu is still locked.
     */
    fun handleFeedItemClick(item: ExperienceFeedDataModel.FeedItem) {
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        var backStackTag: String? = null
        when (item.type) {
            0 -> {
                // item.experience must not be null for type 0 items.
                transaction.add(R.id.exp_page_container, ExpPageFragment.newInstance(item.experience!!), ExpPageFragment.TAG)
                backStackTag = ExpPageFragment.TAG
            }
            1 -> {
                transaction.add(R.id.exp_page_container, GalleryFragment.newInstance(), GalleryFragment.TAG)
                backStackTag = GalleryFragment.TAG
            }
            2 -> {
                (activity as MainActivity).showJoinEventFragment(item.params?.eventCode ?: "")
            }
            3 -> {
                item.params?.feedId?.let {
                    showSubFeed(it, null)
                }
            }
            4 -> {
                item.params?.openUrl?.let { url ->
                    val intent = Intent(activity, WebActivity::class.java)
                    intent.putExtra("url", url)
                    requireActivity().startActivity(intent)
                }
            }
        }

        // The transaction is committed only when a fragment was added, so types 2 to 4 leave it
        // unused.
        if (backStackTag != null) {
            transaction
                .addToBackStack(backStackTag)
                .commit()
        }
        (activity as MainActivity).lockMenu()
    }

    /**
     * The login callback does not use this instance. It looks up the last top-level fragment
     * tagged TAG in the activity's manager, so it reaches whichever feed is current when login
     * ends. On success it refreshes user settings and replays the stored item.
     */
    fun showLoginOnFeedItemClick() {
        this.hideLoading()
        val login = LoginFragment.newInstance({ fragment, isSuccess ->
            fragment.activity?.let { activity ->
                activity.supportFragmentManager.fragments
                    .lastOrNull { f -> f.tag == TAG }?.let{
                        if(it is ExperienceFeedFragment) {
                            val parent = it
                            parent.hideLoading()
                            if(isSuccess) {
                                (parent.activity as MainActivity?)?.updateUserSettingsAndProject()
                                AppConfig.lastFeedItemBeforeLogin?.let { item ->
                                    parent.handleFeedItemClick(item)
                                }
                            }
                        }
                    }
            }
        })

        // Login goes on the back stack, so back closes it with the slide-out animation.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            .add(R.id.fragment_container, login, LoginFragment.TAG)
            .addToBackStack(LoginFragment.TAG)
            .commit()
    }

    /**
     * Builds and sets up the new instance before the transaction, so its onCreateView sees the id,
     * items and flags. Neither bar button is highlighted while a sub feed is shown.
     */
    override fun showSubFeed(feedId: String?, items: ArrayList<ExperienceFeedDataModel.FeedItem>?) {
        deselectBottomBarsButton()

        val fragment = ExperienceFeedFragment.newInstance()

        feedId?.let {
            fragment.subFeedId = it
        }

        items?.let {
            fragment.feedItems = items
        }

        fragment.isSubFeed = true
        // A nested sub feed passes on the root's manager, so every sub feed lands in the same
        // container and back stack.
        if (isSubFeed) {
            if (parentFM == null) parentFM = fragmentManager
            fragment.parentFM = parentFM
        } else {
            fragment.parentFM = childFragmentManager
        }

        (if (isSubFeed) parentFM?.beginTransaction() else childFragmentManager.beginTransaction())
                ?.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                ?.add(R.id.sub_feed_container, fragment, TAG)
                ?.addToBackStack(TAG)
                ?.commit()
    }

    /**
     * Highlights home and dims event. setItems and onBackPressed call this pair of methods to
     * match the global mode.
     */
    fun selectHomeFeedButton() {
        btnHomeFeedImage.setImageResource(R.drawable.ic_home_icon_selected)
        btnHomeFeedText.setTextColor(Color.parseColor("#E23864"))

        btnEventFeedImage.setImageResource(R.drawable.ic_event_icon)
        btnEventFeedText.setTextColor(Color.parseColor("#394156"))
    }

    fun selectEventFeedButton() {
        btnHomeFeedImage.setImageResource(R.drawable.ic_home_icon)
        btnHomeFeedText.setTextColor(Color.parseColor("#394156"))

        btnEventFeedImage.setImageResource(R.drawable.ic_event_icon_selected)
        btnEventFeedText.setTextColor(Color.parseColor("#E23864"))
    }

    fun deselectBottomBarsButton() {
        btnHomeFeedImage.setImageResource(R.drawable.ic_home_icon)
        btnHomeFeedText.setTextColor(Color.parseColor("#394156"))

        btnEventFeedImage.setImageResource(R.drawable.ic_event_icon)
        btnEventFeedText.setTextColor(Color.parseColor("#394156"))
    }

    /**
     * Only the root feed shows the button, and only when a current project exists.
     */
    fun checkBackToProject() {
        if (!isSubFeed) {
            btnBackToProject.visibility = if (AppConfig.currentProject != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * With no name and the inclusive flag, popBackStack removes every entry in the child manager,
     * which means every sub feed. isReloading stops the entrance animation from playing again.
     * After 1000 ms the presenter is asked for an update and the back-to-project button is
     * refreshed.
     */
    fun reload(removeSubFeeds: Boolean = false) {
        if (removeSubFeeds) {
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        isReloading = true
        showLoading(true)

        Handler().postDelayed({
            presenter?.updateRequested()
            checkBackToProject()
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        checkBackToProject()
    }

    /**
     * The insertion start is the size before adding. Example: 10 items plus 5 new ones reports a
     * range starting at 10 with 5 items. The notification is skipped when the fragment has no
     * activity.
     */
    override fun addItems(items: ArrayList<ExperienceFeedDataModel.FeedItem>) {
        val lastCount = adapter.items.size

        adapter.addItems(items)

        activity?.runOnUiThread {
            adapter.notifyItemRangeInserted(lastCount, items.size)
        }
    }

    /**
     * Clears the list, sets a preload callback, sets the title and bar, then adds the items and
     * scrolls to position 1. The callback first removes itself, so it runs once for each call.
     */
    override fun setItems(items: ArrayList<ExperienceFeedDataModel.FeedItem>) {

        adapter.clearItems()
        adapter.notifyDataSetChanged()

        adapter.itemsPreloadedCallback = {
            adapter.itemsPreloadedCallback = (null)
            hideLoading()

            // Only the first load of the root feed in home mode animates. Each visible row is
            // moved 100 dp down and hidden, and its title is moved left by its own width plus 30
            // dp. After 1 s the title image fades in, each row rises over 500 ms, and then its
            // title slides back in.
            if (isMainHomeFeed && !isReloading && !AppConfig.isEventFeed) {
                for (i in 0 until recyclerView.childCount) {
                    val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                    if (holder is ExperienceFeedAdapter.ViewHolder) {
                        holder.titleContainer.translationX = -holder.titleContainer.width.toFloat() - Utils.dpTopx(30f)
                        holder.rootLt.translationY = Utils.dpTopx(100f).toFloat()
                        holder.rootLt.alpha = 0.toFloat()
                        holder.titleContainer.alpha = 0.toFloat()
                    }
                }

                val handler = Handler()
                handler.postDelayed({
                    titleImage.animate()
                        .alpha(1.toFloat())
                        .setDuration(500)
                        .setInterpolator(DecelerateInterpolator())

                    for (i in 0 until recyclerView.childCount) {
                        val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                        if (holder is ExperienceFeedAdapter.ViewHolder) {
                            holder.rootLt.animate()
                                .alpha(1.toFloat())
                                .translationY(0f)
                                .setDuration(500)
                                .setInterpolator(DecelerateInterpolator(1.5f))
                                .withEndAction {
                                    holder.titleContainer.animate()
                                        .alpha(1.toFloat())
                                        .translationX(0.toFloat())
                                        .setDuration(500)
                                        .setInterpolator(DecelerateInterpolator(1.5f))
                                }
                        }
                    }
                }, 1000)
            }

            // Cleared inside the callback, so a reload's own load also skips the animation.
            isReloading = false
        }

        if (AppConfig.isEventFeed) {
            titleImage.setImageResource(R.drawable.title_event_feed)
            selectEventFeedButton()
        } else {
            if (isMainHomeFeed) {
                titleImage.setImageResource(R.drawable.title_welcome_home_feed)
            } else {
                titleImage.setImageResource(R.drawable.title_choose_solroro_experience)
            }
            selectHomeFeedButton()
        }

        // Only the root feed manages the bar. It is shown only for an event login that has a
        // non-empty eventFeedId.
        if (!isSubFeed) {
            if(AppConfig.isEventLogin){
                if (AppConfig.eventFeedId != "") {
                    showBottomBar()
                } else {
                    hideBottomBar()
                }
            } else {
                hideBottomBar()
            }

        }

        adapter.addItems(items)

        activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
            gridLayoutManager.let {
                it.scrollToPositionWithOffset(1, 0)
            }

            // Unlocks the bar once the new items are posted, which ends the lock taken by the bar
            // buttons.
            isBottomBarLocked = false
        }
    }

    fun showBottomBar() {
        bottomBar.visibility = View.VISIBLE
        bottomBar.translationY = 0.toFloat()
        // Logged every time the bar is shown, including on each reload.
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.expFeedBarDisplayed)
    }

    fun hideBottomBar() {
        bottomBar.visibility = View.GONE
    }

    fun showBlackOverlay() {
        // Returns early when the views are not bound yet.
        if (!this::overlayView.isInitialized) return

        overlayView.clearAnimation()

        overlayView.visibility = View.VISIBLE
        overlayView.animate()
                .alpha(1f)
                .setDuration(1000)
    }

    fun hideBlackOverlay() {
        overlayView.clearAnimation()

        overlayView.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction {
                    // The overlay becomes GONE only after the 500 ms fade ends.
                    overlayView.visibility = View.GONE
                }
    }

    /**
     * The overlay fades in over 1000 ms and the activity shows its loading state only when it is a
     * MainActivity.
     */
    override fun showLoading(withBlackOverlay: Boolean) {
        run {
            if (withBlackOverlay) {
                showBlackOverlay()
            }

            if (activity is MainActivity) {
                (activity as MainActivity).showLoading()
            }
        }
    }

    /**
     * Always fades the overlay out, even when showLoading ran without it.
     */
    override fun hideLoading() {
        run {
            hideBlackOverlay()

            if (activity is MainActivity) {
                (activity as MainActivity).hideLoading()
            }
        }
    }

    /**
     * The icon is tinted while AppConfig.showActiveSavedVideosIcon is set and untinted otherwise.
     * This runs in onCreateView and on every back press.
     */
    fun checkSavedVideosButtonColor() {
        if (AppConfig.showActiveSavedVideosIcon) {
            btnSavedVideos.setColorFilter(Color.parseColor("#EA2553"), PorterDuff.Mode.SRC_IN)
        } else {
            btnSavedVideos.colorFilter = null
        }
    }

    /**
     * Returns false when it handled back by popping a sub feed and true when there was nothing to
     * pop. Popping the last sub feed restores the back-to-project button and the bar highlight
     * that showSubFeed cleared.
     */
    override fun onBackPressed(): Boolean {
        checkSavedVideosButtonColor()

        if (childFragmentManager.backStackEntryCount > 0) {
            if ( childFragmentManager.backStackEntryCount == 1) {
                checkBackToProject()
                if (AppConfig.isEventFeed) {
                    selectEventFeedButton()
                } else {
                    selectHomeFeedButton()
                }
            }
            childFragmentManager.popBackStack()
            return false
        }
        return true
    }

    companion object {
        /**
         * Used as the tag for sub feed transactions and for the lookup in the login callback.
         */
        val TAG: String = "ExperienceFeedFragment"

        fun newInstance(): ExperienceFeedFragment {
            return ExperienceFeedFragment()
        }
    }
}
