/*
 * Holds the Compose-observable state of a space feed screen: the post list and its scroll
 * position, the flags that show or hide the add-post, method selector, caption, comments and image
 * preview overlays, and values derived from scrolling. The UI reads these snapshot-backed
 * properties and recomposes when they change, while user actions go to the Listener given at
 * construction. Bottom padding, toolbar and background alpha, the playing index and the
 * placeholder flag are derived states that recompute from listState, items, screenHost and
 * showAddPostButton. A few fields are plain vars, so changing them does not trigger recomposition.
 */
package com.solroro.studio.components.space

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreenState
import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceAuthorId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.models.id.UserId
import com.solroro.studio.models.server.SpaceMediaItemServerModel
import com.solroro.studio.models.server.SpacePostServerModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.getLocalized

class SpaceUIState(
        val listener: Listener, val toolbarConfig: ToolbarConfig,
) {

    /**
     * Callbacks through which the screen reports user actions and lifecycle events; this class
     * only stores the listener and never calls it itself.
     */
    interface Listener {

        fun onVisitExperienceClick(index: Int)
        fun onInfoClick()
        fun onCommentsButtonClick(post: SpacePostDomainModel)
        fun currentItemUpdated(index: Int)
        fun newCommentAdded()
        fun onRepliesSubscribeFlowEnd()
        fun onScreenClose()
        fun onScreenVisible()
        fun onRefresh()
        fun onAddPostClick()
        fun onAddPostClose()
        fun onPostMethodSelectorCancel()
        fun onAddPostGalleryClick()
        fun onAddPostCameraClick()
        fun onAddCaptionCancel()
        fun onAddCaptionSuccess(newPost: SpacePostDomainModel, type: AddCaptionViewContentType)
        fun onAuthorClick(index: Int, name: String)
        fun onItemClick(index: Int)
        fun onPostDeleteButtonClick(post: SpacePostDomainModel)
        fun onChildScreenBack()

        fun commendDeleted()

        fun onSelectedImageShareClick(uri: Uri)

        fun onPictureTaken(bitmap: Bitmap)
        fun imagePicked(url: Uri)
    }

    /**
     * The first item starts 9dp below the toolbar's height.
     */
    val contentPaddingTop = 9.dp + toolbarHeight

    var screenHost: SpaceScreenHost? by mutableStateOf(null)

    /**
     * Home host gives 94dp, otherwise 30dp when the add-post button shows, else 78dp; for example,
     * a null host with showAddPostButton true gives 30dp. The derived state reads
     * showAddPostButton lazily, so declaring it on the next line is fine.
     */
    var contentPaddingBottom = derivedStateOf {
        (if (screenHost == SpaceScreenHost.Home) 94 else if (showAddPostButton) 30 else 78).dp
    }
    var showAddPostButton: Boolean by mutableStateOf(false)

    var refreshing: Boolean by mutableStateOf(false)

    var addSpacePostViewVisible: Boolean by mutableStateOf(false)
    var addCaptionViewVisible: Boolean by mutableStateOf(false)
    var postMethodSelectorVisible: Boolean by mutableStateOf(false)

    var handleNavBar: Boolean by mutableStateOf(false)
    /**
     * This is a plain field, not snapshot state, so assigning it causes no recomposition.
     */
    var imagePicker: ManagedActivityResultLauncher<String, Uri?>? = null

    var imagePickedFromGallery: Uri? by mutableStateOf(null)

    var spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel? by mutableStateOf(null)

    var imagePreviewVisible: Boolean by mutableStateOf(false)
    var selectedArtworkImage: ArtworkImage? by mutableStateOf(null)
    var spaceAuthorName by mutableStateOf("")

    // Index of the visible item that spans the vertical middle of the viewport
    private val playingIndexState = derivedStateOf {
        // The index stays 0 when no visible item strictly spans the middle, such as an empty list
        // or an item edge lying exactly on it. If several items qualify, the last one wins. For
        // example, with viewportEndOffset 1000 the focus is 500, and an item at offset 300 with
        // size 400 covers 300 to 700 and is chosen.
        var index = 0
        for (item in listState.layoutInfo.visibleItemsInfo) {
            val viewportFocus = listState.layoutInfo.viewportEndOffset / 2
            if (item.offset < viewportFocus && item.offset + item.size > viewportFocus) index =
                item.index
        }
        index
    }

    val toolbarBackgroundAlpha = derivedStateOf {
        // While item 0 is first visible, alpha is its scroll offset divided by the threshold
        // distance in pixels, clamped to 0..1; for example, with a 200px distance and a 50px
        // offset it is 0.25. Once any later item is first, the toolbar is fully opaque.
        if (listState.firstVisibleItemIndex == 0) if (listState.firstVisibleItemScrollOffset > BaseScreenState.backgroundVisibilityScrollDistance.toPx()) 1f else if (listState.firstVisibleItemScrollOffset < 0) 0f else (listState.firstVisibleItemScrollOffset / BaseScreenState.backgroundVisibilityScrollDistance.toPx()) else 1f
    }
    /**
     * Always the complement, so the background image fades out as the toolbar fades in.
     */
    val backgroundImageAlpha = derivedStateOf { 1f - toolbarBackgroundAlpha.value }

    val playingIndex: Int by playingIndexState

    val items = mutableStateListOf<SpacePostDomainModel>()

    /**
     * Read by playingIndexState and toolbarBackgroundAlpha; both derived states track its layout
     * and scroll changes.
     */
    val listState = LazyListState()

    var addPostOutAnimation: ExitTransition = NavigationTransition.slideOutLeftAnimation
    var addPostInAnimation: EnterTransition = NavigationTransition.slideInRightAnimation

    private val selectedPostIdState = mutableStateOf<SpacePostId>(SpacePostId(""))

    var selectedPostId by selectedPostIdState
    var postCommentsViewVisible: Boolean by mutableStateOf(false)

    var isUserInstructor: Boolean by mutableStateOf(false)
    private val currentUserIdState = mutableStateOf<UserId?>(null)
    var currentUserId: UserId? by currentUserIdState

    var loadingState = mutableStateOf<LoadingState>(LoadingState.Hidden)

    /**
     * Plain vars like this one and takenPicture are not observed by Compose.
     */
    var showReplyButton = true

    var takenPicture: Bitmap? = null

    /**
     * Instructors can delete any post; other users can delete only their own, and only when
     * currentUserId is known, because && binds tighter than ||.
     */
    fun showDeleteButtonForPost(post: SpacePostDomainModel): Boolean =
        (isUserInstructor || currentUserId != null && currentUserId == post.author)

    var commentsSpaceId: SpaceId? = null
    var spaceId: SpaceId? = null

    /**
     * True whenever items is empty, including before the first load; contentLoaded is tracked
     * separately.
     */
    var showPlaceholder: State<Boolean> = derivedStateOf { items.isEmpty() }

    var contentLoaded: Boolean by mutableStateOf(false)

    /**
     * Built once per state object, with a localized message and a bundled asset image.
     * isPlaceholder is set through also, so the UI can tell this post apart from real server
     * posts.
     */
    val placeholderPost =
            SpacePostDomainModel(
                            SpacePostServerModel(
                                    id = SpacePostId(""),
                                    space = SpaceId(""),
                                    author = UserId(""),
                                    spaceAuthorId = SpaceAuthorId(""),
                                    message = getLocalized("SpacePlaceholderPostMessage"),
                                    mediaItems =
                                            listOf(
                                                    SpaceMediaItemServerModel(
                                                            SpacePostDomainModel.SpaceMediaItemType
                                                                    .Image
                                                                    .value,
                                                            "file:///android_asset/space_placeholder.jpg",
                                                    ),
                                            ),
                                    primaryOrder = 0,
                                    likes = 0,
                                    commentsCount = 0,
                                    createdAt = null,
                                    parentEntityId = null,
                            )
                    )
                    .also { it.isPlaceholder = true }

    var expId: ExperienceId? by mutableStateOf(null)
}
