/*
 * Drives the space feed screen. getSpaceState obtains a SpaceViewModel for the nav params, and the
 * composable reads its SpaceUIState and calls back into the listener methods the view model
 * implements. The constructor sets up the toolbar from the host, copies params and user
 * permissions into the state, starts a forced first load and wires a scroll listener that fetches
 * further pages. Paging shares isLoading, nextCursor and lastRefreshTime across loadMoreItems and
 * its coroutine. The callbacks toggle overlay flags (method selector, add-post, caption, preview,
 * comments), navigate, log analytics, delete or share posts, and adjust the comment count of the
 * post last opened with showComments.
 */
package com.solroro.studio.components.space

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.space.model.SpaceNavParams
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.rateApp.PopupButtonModel
import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.SpaceAuthorDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel.SpaceMediaItemType
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PopupSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.SpaceDataSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.VideoCacheSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.Color
import com.solroro.studio.utils.compose.collectLastVisibleIndexIn
import com.solroro.studio.utils.localized
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.math.max
import kotlin.math.min

/**
 * Composable에서 ViewModel 주입용
 */
@Composable
fun getSpaceState(params: SpaceNavParams): SpaceUIState {
    // A new factory is built on every composition, but viewModel only calls create when the store
    // owner holds no SpaceViewModel yet. Later params therefore never replace an existing
    // instance.
    val factory =
        object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SpaceViewModel(params) as T
            }
        }
    // Throws IllegalStateException with this message when the composition provides no store owner.
    val storeOwner =
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    // Owners implementing HasDefaultViewModelProviderFactory supply their default extras; any
    // other owner gets CreationExtras.Empty.
    val extras =
        if (storeOwner is HasDefaultViewModelProviderFactory) {
            storeOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    // With key = null the provider uses its default key for the class, so each store owner holds
    // at most one SpaceViewModel.
    val viewModel: SpaceViewModel =
        viewModel(
            modelClass = SpaceViewModel::class,
            viewModelStoreOwner = storeOwner,
            key = null,
            factory = factory,
            extras = extras,
        )
    return viewModel.uiState
}

/**
 * Acts as its own SpaceUIState.Listener, so every UI callback lands here. Koin resolves each
 * injected service lazily, on first access.
 */
public class SpaceViewModel(
    val params: SpaceNavParams?,
) : ViewModel(),
    KoinComponent,
    SpaceUIState.Listener {

    private val spaceDataSvc: SpaceDataSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val bitmapSvc: BitmapSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val videoCacheSvc: VideoCacheSvc by inject()
    private val popupSvc: PopupSvc by inject()

    /**
     * Assigned once in init, with this view model as its listener.
     */
    public val uiState: SpaceUIState

    /**
     * Minimum gap in milliseconds between non-forced refreshes, compared with differences of
     * System.currentTimeMillis(). For example, a pull 12,000 ms after the last refresh is refused.
     */
    private val refreshSafeInterval = 30000
    /**
     * Set at the start of loadMoreItems and cleared on every exit path. While it is true, each new
     * load request returns false immediately.
     */
    private var isLoading = false
    /**
     * Prefetch margin: the next page is requested once the last visible index is within this many
     * items of the end of the list.
     */
    private val scrollThreshold = 3
    /**
     * Cursor for the next feed page. Null or empty means there are no more pages, and a refresh
     * resets it to null so the first page is fetched.
     */
    private var nextCursor: String? = null
    /**
     * Starts at 0, so the first refresh is far past the interval and is never throttled by time.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Index of the post whose comments were opened last. It stays -1 until showComments runs, and
     * the comment counters read it.
     */
    private var selectedPostIndex = -1
    /**
     * Passed to every feed request; it is set when the screen lists one author's posts.
     */
    private val authorUserId: String? = params?.spaceAuthorUserId

    init {
        val host = params?.host
        // Home has no leading item, Creation gets an exit item, and every other host, including
        // null, gets a back item.
        val leadingItem = when (host) {
            SpaceScreenHost.Home -> null
            SpaceScreenHost.Creation -> ToolbarItemConfig.exit()
            else -> ToolbarItemConfig.back()
        }

        // The help item appears for every host except ExpPage.
        val config = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = leadingItem,
            endItem = if (host != SpaceScreenHost.ExpPage) ToolbarItemConfig.help else null,
            title = ToolbarConfig.Title.Text(
                when (host) {
                    // Home and ParentSpaces show an empty title; every other host shows the
                    // localized space title.
                    SpaceScreenHost.Home -> ""
                    SpaceScreenHost.ParentSpaces -> ""
                    else -> "SpaceTitle".localized
                }
            )
        )

        // Must be assigned before setupMoreItemsListener and loadMoreItems run below, because both
        // read uiState.
        uiState = SpaceUIState(
            listener = this,
            toolbarConfig = config
        )

        setupMoreItemsListener()

        // An empty id string still becomes a wrapper object; only a null param yields null.
        uiState.expId = params?.expId?.let(::ExperienceId)
        uiState.spaceId = params?.spaceId?.let(::SpaceId)
        uiState.screenHost = params?.host
        uiState.spaceAuthorName = params?.spaceAuthorName ?: ""
        // The screen handles the nav bar for every host except Creation.
        uiState.handleNavBar = params?.host != SpaceScreenHost.Creation
        uiState.isUserInstructor = authenticationSvc.isUserInstructor()
        uiState.currentUserId = authenticationSvc.currentUserDomainModel?.id
        // Recomputed in onRepliesSubscribeFlowEnd after a subscribe or sign-in flow ends.
        uiState.showAddPostButton = authenticationSvc.showAddSpacePostButton(params?.spacePostAccessLevel)
        uiState.spacePostAccessLevel = params?.spacePostAccessLevel

        // force skips the 30,000 ms throttle, and refresh resets the cursor so the first page is
        // fetched.
        loadMoreItems(force = true, refresh = true)

        // Home and ParentSpaces feeds work without a space id. Any other host with a null or empty
        // id hides the add button and shows an error dialog. The first load above has already been
        // started with that id.
        if (params?.spaceId.isNullOrEmpty() &&
            params?.host != SpaceScreenHost.Home &&
            params?.host != SpaceScreenHost.ParentSpaces
        ) {
            uiState.showAddPostButton = false
            dialogBoxSvc.showRegularDialogBox(
                title = "DialogBoxGenericErrorTitle".localized(),
                body = "SpaceInvalidIdErrorDescription".localized(),
                buttons = listOf(
                    DialogBoxButtonModel(
                        "DialogBoxGotIt".localized,
                        DialogBoxButtonColor.Positive,
                    ),
                ),
            )
        }
    }

    /**
     * For ParentSpaces the analytics host is the screen it was opened from. For example, an author
     * feed opened from Home logs Home's name. Other hosts log their own name, or an empty string
     * when there is no host.
     */
    private val hostName: String
        get() {
            return if (params?.host == SpaceScreenHost.ParentSpaces) {
                params.parentHost?.name ?: ""
            } else {
                params?.host?.name ?: ""
            }
        }

    /**
     * Experience id for analytics: fixed labels for Home and ParentSpaces, otherwise the raw expId
     * param, or empty when it is null.
     */
    private val expIdString: String
        get() = when (uiState.screenHost) {
            SpaceScreenHost.Home -> "featured"
            SpaceScreenHost.ParentSpaces -> "Home"
            else -> params?.expId ?: ""
        }

    /**
     * ExpPage hosts get the low snackbar position; every other host gets the high one.
     */
    private val snackbarPosition: SnackbarPosition
        get() =
            if (params?.host == SpaceScreenHost.ExpPage) SnackbarPosition.Low else SnackbarPosition.High

    /**
     * Records the index that the comment counters later update and saves the post to cacheSvc,
     * then opens the comments view.
     */
    private fun showComments(index: Int, post: SpacePostDomainModel) {
        selectedPostIndex = index
        cacheSvc.saveData(post)
        uiState.selectedPostId = post.id
        uiState.commentsSpaceId = post.spaceId
        uiState.postCommentsViewVisible = true
    }

    private fun setupMoreItemsListener() {
        // Example: with 20 items, last visible index 16 gives 16 + 1 + 3 = 20 ≥ 20, so the next
        // page is requested. Index 15 gives 19, so nothing is requested.
        uiState.listState.collectLastVisibleIndexIn(viewModelScope) {
            if (it + 1 + scrollThreshold >= uiState.items.size) {
                loadMoreItems(refresh = false)
            }
        }
    }

    /**
     * Returns true only when a fetch was launched and is still running when this returns. A busy,
     * throttled or exhausted request returns false.
     */
    private fun loadMoreItems(force: Boolean = false, refresh: Boolean): Boolean {
        if (isLoading) return false
        isLoading = true

        // The previous cursor and refresh time are kept so that a failed refresh can roll both
        // back.
        val currentTime = System.currentTimeMillis()
        val previousCursor = nextCursor
        val previousRefreshTime = lastRefreshTime
        if (refresh) {
            // A non-forced refresh inside the interval is dropped. For example, last refresh at
            // 100,000 and a pull at 120,000 gives 20,000 < 30,000, so the spinner is cleared and
            // nothing loads.
            if (currentTime - lastRefreshTime < refreshSafeInterval && !force) {
                uiState.refreshing = false
                isLoading = false
                return false
            }
            nextCursor = null
            // Recorded before the fetch, so the throttle counts from the attempt; the failure
            // branch below restores it.
            lastRefreshTime = currentTime
        }

        // && binds tighter than ||, so this reads (cursor non-null and non-empty) or refresh. A
        // refresh always fetches, while paging fetches only while a cursor remains.
        if (nextCursor != null && nextCursor != "" || refresh) {
            val spaceId = params?.spaceId

            // viewModelScope runs on Dispatchers.Main.immediate. When called on the main thread,
            // the body starts at once and can finish before launch returns if nothing in it
            // suspends.
            val job = viewModelScope.launch {
                analyticsSvc.log(
                    CPXAnalyticsEvent.screen_spaces.space_feed_load_more(
                        host = hostName,
                        exp_id = expIdString,
                    )
                )

                val model =
                    spaceDataSvc.getFeed(spaceId, nextCursor, params?.host, authorUserId)
                // A null model counts as failure. A refresh restores the saved cursor and time, so
                // the next pull is not throttled, and the existing list is left untouched.
                if (model == null) {
                    if (refresh) {
                        nextCursor = previousCursor
                        lastRefreshTime = previousRefreshTime
                    }
                    uiState.refreshing = false
                    isLoading = false
                    // Set on failure as well; setPostButtonVisibleIfLoaded reads this flag.
                    uiState.contentLoaded = true
                    return@launch
                }
                if (refresh) {
                    // The list is cleared and rewound only after a successful response, so the old
                    // posts stay on screen while a refresh is in flight.
                    uiState.items.clear()
                    uiState.listState.scrollToItem(0)
                }

                // Drops posts whose first media item is Unknown. Posts with no media items are
                // kept, because firstOrNull gives null, which is not Unknown.
                uiState.items.addAll(model.posts.filter { it.mediaItems.firstOrNull()?.type != SpaceMediaItemType.Unknown })
                // After a refresh item 0 is the current item, so the videos around it get
                // pre-cached.
                if (refresh) currentItemUpdated(0)
                // A null or empty cursor here blocks further paging at the check above.
                nextCursor = model.nextCursor
                uiState.refreshing = false
                isLoading = false
                uiState.contentLoaded = true
            }
            // A load that already ended has nothing left to show a spinner for.
            return job.isActive
        } else {
            // Reached while paging with no cursor left; releases the busy flag that was set at the
            // top.
            uiState.refreshing = false
            isLoading = false
            return false
        }
    }

    private fun preCacheVideos(items: List<SpacePostDomainModel>) {
        items.forEach { item ->
            val mediaItem = item.mediaItems.firstOrNull()
            if (mediaItem?.type == SpaceMediaItemType.Video) {
                videoCacheSvc.cacheVideo(mediaItem.url)
            }
        }
    }

    /**
     * Dims the screen while the request runs. On failure the retry dialog calls deletePost again
     * with the same post, and the loader is hidden in both outcomes.
     */
    private fun deletePost(post: SpacePostDomainModel) {
        uiState.loadingState.value = LoadingState.VisibleDimming(Color(0, 0.35F))

        viewModelScope.launch {
            val success = spaceDataSvc.deletePost(post.id.rawValue)

            if (!success) {
                dialogBoxSvc.showRetryableError {
                    deletePost(post)
                }

                uiState.loadingState.value = LoadingState.Hidden
                return@launch
            }

            analyticsSvc.log(
                CPXAnalyticsEvent.screen_spaces.space_post_deleted(
                    expIdString,
                    post.id.rawValue,
                )
            )

            // Removes the first post equal to this one, and only after the server reports success.
            uiState.items.remove(post)

            snackBarSvc.showSnackBar("SpaceDeleteSnackbarMessage".localized, snackbarPosition)

            uiState.loadingState.value = LoadingState.Hidden
        }
    }

    private fun showAddPostView(inAnimation: EnterTransition) {
        uiState.addPostInAnimation = inAnimation
        uiState.addSpacePostViewVisible = true
    }

    private fun hideAddPostView(outAnimation: ExitTransition) {
        uiState.addPostOutAnimation = outAnimation
        uiState.addSpacePostViewVisible = false
    }

    /**
     * Both the subscribe flow and the sign-in flow end in onSubscribeFlowEnd, which recomputes
     * whether the add-post button is shown.
     */
    private fun runSubscribeFlow() {
        subscribeFlowSvc.start(SubscribeFlowStartReferrer.Spaces, onEnd = ::onSubscribeFlowEnd)
    }

    private fun runLoginFlow() {
        // Completion of the sign-in flow is passed on as success = true.
        signInFlowSvc.start {
            onSubscribeFlowEnd(success = true)
        }
    }

    private fun onSubscribeFlowEnd(success: Boolean = true) {
        onRepliesSubscribeFlowEnd()
    }

    /**
     * Wraps the tapped image's uri as Gallery-type artwork with an empty id, then shows the
     * preview overlay.
     */
    private fun showImagePreview(uri: Uri) {
        uiState.selectedArtworkImage = ArtworkImage(
            id = "",
            type = ArtworkType.Gallery,
            artworkUri = uri,
        )
        uiState.imagePreviewVisible = true
    }

    private fun showVideoPreview(uri: Uri) {
        // Video posts open on a separate screen with sharing enabled, rather than in an overlay.
        navigationSvc.navigate(ScreenRoute.VideoScreen, VideoScreenNavParams(uri, showShareBtn = true, videoAnalyticsType = "Timelapse"))
    }

    override fun onScreenVisible() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_spaces.screen_space_open(
                hostName,
                expIdString,
            )
        )
    }

    override fun onScreenClose() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_spaces.screen_space_close(
                expIdString,
            )
        )
    }

    /**
     * Shows the spaces reminder popup. Its single button runs an empty action.
     */
    override fun onInfoClick() {
        popupSvc.show(
            title = "SpacesReminderPopupTitle".localized,
            body = "SpacesReminderPopupDescription".localized(),
            buttons = listOf(
                PopupButtonModel(
                    text = "DialogBoxGotIt".localized,
                    color = AppColor.accent1,
                    buttonWidth = 122.dp,
                ) {},
            ),
            background = R.drawable.spaces_popup,
        )
    }

    /**
     * Clearing the picked image marks this add-post session as camera-started; onAddPostClose
     * reopens the picker only when an image is set.
     */
    override fun onAddPostCameraClick() {
        uiState.imagePickedFromGallery = null
        showAddPostView(NavigationTransition.slideInRightAnimation)
    }

    override fun onAddPostGalleryClick() {
        // Nothing happens while uiState.imagePicker is null.
        uiState.imagePicker?.launch("image/*")
    }

    /**
     * Storing the uri lets onAddPostClose reopen the gallery when the add-post view is closed.
     */
    override fun imagePicked(url: Uri) {
        uiState.imagePickedFromGallery = url
        showAddPostView(NavigationTransition.slideInRightAnimation)
    }

    /**
     * Clears cached author data first. The spinner is switched on only when loadMoreItems returns
     * true, so a throttled refresh, or one that finished at once, leaves it off.
     */
    override fun onRefresh() {
        cacheSvc.removeKey(SpaceAuthorDomainModel::class.java)
        if (loadMoreItems(refresh = true)) uiState.refreshing = true
    }

    override fun onAddPostClick() {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_spaces.btn_space_post_add(
                expIdString,
            )
        )

        // Users with access see the method selector. Everyone else gets a dialog: sign-in for
        // User-level spaces, subscription for any other level, including null.
        if (authenticationSvc.canAddPostAndComments(params?.spacePostAccessLevel)) {
            uiState.postMethodSelectorVisible = true
            return
        }

        val isUser = params?.spacePostAccessLevel == ExperienceDomainModel.SpacePostAccessLevel.User
        val action = when {
            isUser -> ::runLoginFlow
            else -> ::runSubscribeFlow
        }

        val positiveAction = DialogBoxButtonModel(
            text = when {
                isUser -> "SpacePostAccessDeniedDialogBoxPositiveActionUser".localized
                else -> "SpacePostAccessDeniedDialogBoxPositiveActionMember".localized
            },
            color = DialogBoxButtonColor.Positive,
            action = action,
        )

        dialogBoxSvc.showRegularDialogBox(
            title = "SpacePostAccessDeniedDialogBoxTitle".localized(),
            body = when {
                isUser -> "SpacePostAccessDeniedDialogBoxDescriptionUser".localized()
                else -> "SpacePostAccessDeniedDialogBoxDescriptionMember".localized()
            },
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                    color = DialogBoxButtonColor.Neutral,
                ),
                positiveAction,
            )
        )
    }

    override fun onPostMethodSelectorCancel() {
        uiState.postMethodSelectorVisible = false
    }

    /**
     * Slides the add-post view out. If the session started from the gallery, the picker opens
     * again so another image can be chosen.
     */
    override fun onAddPostClose() {
        hideAddPostView(NavigationTransition.slideOutRightAnimation)

        if (uiState.imagePickedFromGallery != null) {
            uiState.imagePicker?.launch("image/*")
        }
    }

    /**
     * Shows the caption view first, while the add-post view fades out over 160 ms after a 160 ms
     * delay.
     */
    override fun onPictureTaken(bitmap: Bitmap) {
        uiState.takenPicture = bitmap
        uiState.addCaptionViewVisible = true
        hideAddPostView(fadeOut(tween(durationMillis = 160, delayMillis = 160)))
    }

    /**
     * Returns to the add-post view with no enter animation; takenPicture is not cleared.
     */
    override fun onAddCaptionCancel() {
        uiState.addCaptionViewVisible = false
        showAddPostView(EnterTransition.None)
    }

    /**
     * Inserts the new post at the top locally instead of refetching, scrolls to it, and closes
     * every post-creation overlay with no exit animation.
     */
    override fun onAddCaptionSuccess(newPost: SpacePostDomainModel, type: AddCaptionViewContentType) {
        analyticsSvc.log(
            CPXAnalyticsEvent.screen_spaces.space_post_added(
                hostName,
                expIdString,
                type.value,
            )
        )

        snackBarSvc.showSnackBar("SpaceShareSnackbarMessage".localized, snackbarPosition)

        uiState.items.add(0, newPost)

        // scrollToItem is a suspend call, so it needs a coroutine.
        viewModelScope.launch {
            uiState.listState.scrollToItem(0)
        }

        uiState.postMethodSelectorVisible = false
        hideAddPostView(ExitTransition.None)
        uiState.addCaptionViewVisible = false
    }

    /**
     * Only the first media item counts. A post without media, or with another media type, ignores
     * the tap; Uri.EMPTY is only the fallback for the null case, which the when below ignores.
     */
    override fun onItemClick(index: Int) {
        val item = uiState.items[index]
        val mediaItem = item.mediaItems.firstOrNull()
        val uri = mediaItem?.url ?: Uri.EMPTY

        when (mediaItem?.type) {
            SpaceMediaItemType.Image -> showImagePreview(uri)
            SpaceMediaItemType.Video -> showVideoPreview(uri)
            else -> {}
        }
    }

    /**
     * Posts without an experience id ignore the tap.
     */
    override fun onVisitExperienceClick(index: Int) {
        uiState.items[index].experienceId?.let {
            val navParams = ExpPageNavParams(it.rawValue, null, ExpPageSource.Spaces)

            navigationSvc.navigate(
                ScreenRoute.ExpPage,
                navParams,
            )
        }
    }

    /**
     * An author feed opens no further author feeds. Otherwise a ParentSpaces screen is pushed with
     * no space or experience id. The ParentSpaces host is what lets the new screen's init accept
     * the null space id without an error dialog.
     */
    override fun onAuthorClick(index: Int, name: String) {
        if (uiState.screenHost == SpaceScreenHost.ParentSpaces) return

        val spaceAuthor = uiState.items[index].author

        navigationSvc.navigate(
            ScreenRoute.SpaceScreen,
            SpaceNavParams(
                spaceId = null,
                expId = null,
                spacePostAccessLevel = ExperienceDomainModel.SpacePostAccessLevel.User,
                host = SpaceScreenHost.ParentSpaces,
                parentHost = uiState.screenHost,
                spaceAuthorUserId = spaceAuthor.rawValue,
                spaceAuthorName = name,
            ),
        )
    }

    /**
     * The index comes from an equals lookup in the current list.
     */
    override fun onCommentsButtonClick(post: SpacePostDomainModel) {
        showComments(uiState.items.indexOf(post), post)
    }

    /**
     * Access may have changed after subscribe or sign-in, so the button visibility is evaluated
     * again.
     */
    override fun onRepliesSubscribeFlowEnd() {
        uiState.showAddPostButton = authenticationSvc.showAddSpacePostButton(params?.spacePostAccessLevel)
    }

    /**
     * Closes only one overlay per back press, and the image preview closes before the comments
     * view.
     */
    override fun onChildScreenBack() {
        if (uiState.imagePreviewVisible) {
            uiState.imagePreviewVisible = false
        } else if (uiState.postCommentsViewVisible) {
            uiState.postCommentsViewVisible = false
        }
    }

    /**
     * Runs in the bitmap service's callback, and a null image ends it with no message. The result
     * is saved under the fixed name image.jpg and shared as image/jpeg.
     */
    override fun onSelectedImageShareClick(uri: Uri) {
        bitmapSvc.loadBitmapFromUri(uri.toString()) { image ->
            image ?: return@loadBitmapFromUri

            // Blend onto a white background so transparent areas stay white in the JPEG
            val blankBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            blankBitmap.eraseColor(0xffffffff.toInt())

            val bitmap = bitmapSvc.blendBitmaps(image, blankBitmap)
            // The white base is recycled right after blending and must not be used past this
            // point.
            blankBitmap.recycle()

            val file = bitmapSvc.saveBitmap(
                bitmap,
                filename = "image.jpg",
                format = Bitmap.CompressFormat.JPEG,
                fileLocation = BitmapSvc.FileLocation.Cache
            )

            shareIntentSvc.shareFile(file, "image/jpeg")
        }
    }

    override fun newCommentAdded() {
        // Updates the post at the index stored by showComments; for example, 4 comments become 5.
        val selectedPost = uiState.items[selectedPostIndex]
        selectedPost.commentsCount = selectedPost.commentsCount + 1
    }

    override fun commendDeleted() {
        // The count never drops below zero: at 0 a deletion leaves it at 0, and at 3 it becomes 2.
        if (uiState.items[selectedPostIndex].commentsCount != 0) {
            val selectedPost = uiState.items[selectedPostIndex]
            selectedPost.commentsCount = selectedPost.commentsCount - 1
        }
    }

    /**
     * Deletion starts only from the dialog's Remove button; Cancel carries no action.
     */
    override fun onPostDeleteButtonClick(post: SpacePostDomainModel) {
        dialogBoxSvc.showRegularDialogBox(
            "SpaceDeleteDialogBoxTitle".localized(),
            "SpaceDeleteDialogBoxDescription".localized(),
            listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                    color = DialogBoxButtonColor.Neutral,
                ),
                DialogBoxButtonModel(
                    text = "DialogBoxRemove".localized,
                    color = DialogBoxButtonColor.Negative,
                    action = {
                        deletePost(post)
                    },
                ),
            ),
        )
    }

    // Pre-caches the nearest video after and before the current item, then the current one
    override fun currentItemUpdated(index: Int) {
        // An empty list returns before any index is read.
        if (uiState.items.size == 0) return

        // Forward scan from the next index. With 10 items and index 9, min gives 10 and the loop
        // does not run.
        for (nextIndex in min(index + 1, uiState.items.size) until uiState.items.size)
            if (tryCacheMediaItem(nextIndex)) break

        // Backward scan; for index 0 the start is clamped to 0, so item 0 itself is checked.
        for (prevIndex in max(index - 1, 0) downTo 0)
            if (tryCacheMediaItem(prevIndex)) break

        tryCacheMediaItem(index)
    }

    /**
     * Returns true only when the first media item is a video that was handed to the cache. That
     * true result is what stops both scans above.
     */
    private fun tryCacheMediaItem(index: Int): Boolean {
        val mediaItem = uiState.items[index].mediaItems.firstOrNull()
        return if (mediaItem?.type == SpaceMediaItemType.Video) {
            videoCacheSvc.cacheVideo(uiState.items[index].mediaItems[0].url)
            true
        } else {
            false
        }
    }
}
