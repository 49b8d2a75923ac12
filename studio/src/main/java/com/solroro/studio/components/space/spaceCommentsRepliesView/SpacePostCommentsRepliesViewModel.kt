/*
 * Drives a screen showing a space post's comments feed and, for one chosen comment, that comment's
 * replies feed. The init block loads the post (and, when starting in Replies mode, the root
 * comment), and every later UI event arrives through the SpaceCommentsRepliesUIState.Listener
 * callbacks, which update the shared uiState. Mode changes log paired open/close analytics and
 * re-run checkIfUserCanAddComments, which decides whether the text field sends or shows a
 * placeholder. A send goes to the post or to the reply root comment depending on sendMode.
 * sendMode is set when the keyboard opens or the reply button is tapped, so it can differ from the
 * displayed mode.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.compose.animation.core.tween
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceAuthor.SpaceAuthorViewModel
import com.solroro.studio.components.space.spaceCommentsFeedView.CommentDataModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.SpaceAuthorDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.SpaceAuthorId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.models.id.UserId
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.SpaceDataSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.Color

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * rootSpaceItemId is a post id when initialMode is Comments and a comment id when it is Replies;
 * init uses it differently in each case. The three function parameters let the parent react to
 * added comments, deleted comments and the end of the login or subscribe flow.
 */
class SpacePostCommentsRepliesViewModel (
    val rootSpaceItemId: SpacePostId,
    val spaceId: SpaceId,
    private val experienceId: String?,
    private val screenHost: SpaceScreenHost?,
    private val spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel?,
    private val onCommentAdded: () -> Unit,
    private val onCommentDeleted: () -> Unit,
    private val initialMode: SpaceCommentsMode,
    private val parentOnSubscribeFlowEnd: () -> Unit
) : ViewModel(), KoinComponent, SpaceCommentsRepliesUIState.Listener  {

    private val cacheSvc : CacheSvc by inject()
    private val authenticationSvc : AuthenticationSvc by inject()
    private val spaceDataSvc : SpaceDataSvc by inject()
    private val analyticsSvc : AnalyticsSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val bitmapSvc: BitmapSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()

    /**
     * The UI state receives this view model as its listener, so every callback override below is
     * invoked from the UI through it.
     */
    val uiState = SpaceCommentsRepliesUIState(this)

    /**
     * Null until the init coroutine finishes loading; the id helpers and onBtnSend fall back to
     * empty values while it is null.
     */
    private var spacePost : SpacePostDomainModel? = null
    /**
     * Copied from the loaded post and read by checkIfUserCanAddComments; it stays false if the
     * post fails to load.
     */
    private var spacePostCoppaProtected = false
    private var spaceAuthorViewModel : SpaceAuthorViewModel? = null
    /**
     * Target under which replies are posted, and the id used in replies analytics. It usually
     * mirrors uiState.replyRootComment, but onReplyBtnClick in Comments mode sets only this
     * private copy.
     */
    private var replyRootComment: CommentDataModel? = null
    /**
     * Author of the comment being replied to; it is sent as userId only for reply sends and
     * cleared after a successful reply or on back navigation.
     */
    private var replyUserId: UserId? = null

    /**
     * Feed that the next send targets. Tapping the reply button while in Comments mode sets
     * Replies here and leaves uiState.mode as Comments.
     */
    private var sendMode = SpaceCommentsMode.Comments
    /**
     * One-shot flag: when false, the next onKeyboardVisible keeps the sendMode chosen by
     * onReplyBtnClick instead of overwriting it, then sets the flag back to true.
     */
    private var handleKeyboardFocus: Boolean = true

    /**
     * Empty string when no experience id was given, because the analytics events need a non-null
     * value.
     */
    private fun getExpIdString() : String {
        return experienceId ?: ""
    }

    private fun getSpacePostIdString() : String {
        return spacePost?.id?.rawValue ?: ""
    }

    /**
     * commentsFeedEmpty starts false and changes only when the feed reports through
     * onCommentsFeedLoaded or onCommentsCountChanged.
     */
    init {
        uiState.commentsFeedEmpty = false

        viewModelScope.launch {

            if (initialMode == SpaceCommentsMode.Comments) {
                // The post is taken out of the cache first; only if it is not there is it
                // requested from the service.
                spacePost = cacheSvc.removeData(rootSpaceItemId, SpacePostDomainModel::class.java)
                if (spacePost == null) {
                    spacePost = spaceDataSvc.getSpacePost(spaceId = spaceId.rawValue, spacePostId = rootSpaceItemId.rawValue)
                }
            } else {
                // In Replies mode rootSpaceItemId names a comment, so the owning post is resolved
                // through getRootSpacePost.
                spacePost = spaceDataSvc.getRootSpacePost(spaceId = spaceId.rawValue, rootCommentId = rootSpaceItemId.rawValue)
            }

            uiState.spacePostId = spacePost?.id
            spacePostCoppaProtected = spacePost?.coppaProtected ?: false
            // The author view model is created even when the post is null, using an empty author
            // id.
            spaceAuthorViewModel = SpaceAuthorViewModel(spacePost?.spaceAuthorId ?: SpaceAuthorId(""), false)

            uiState.reset()
            // Only the first media item becomes the background; it is null when the post has no
            // media.
            uiState.mediaItem = spacePost?.mediaItems?.getOrNull(0)
            uiState.spaceAuthorUIState = spaceAuthorViewModel?.uiState

            // The comment is fetched again to build the root shown above the replies. updateMode
            // runs only if this fetch returns a value; otherwise the mode is left as it was.
            if (initialMode == SpaceCommentsMode.Replies) {
                spaceDataSvc.getSpacePost(spaceId = spaceId.rawValue, spacePostId = rootSpaceItemId.rawValue)?.let {
                    uiState.replyRootComment = CommentDataModel(it, false, true)
                    replyRootComment = uiState.replyRootComment
                    uiState.repliesFeedActive = true
                    updateMode(SpaceCommentsMode.Replies)
                }
            }
        }
    }

    /**
     * Analytics are logged only on a real transition. For example, Comments to Replies logs
     * comments_close and then replies_open with the current replyRootComment id, so that id must
     * be set before this call. A same-mode call logs nothing but still rechecks permissions.
     */
    private fun updateMode(newMode: SpaceCommentsMode) {
        if (newMode == SpaceCommentsMode.Comments && uiState.mode == SpaceCommentsMode.Replies) {
            analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.screen_space_replies_close(
                exp_id = getExpIdString(),
                space_comment_id = replyRootComment?.original?.id?.rawValue ?: ""
            ))

            analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.screen_space_post_comments_open(
                exp_id = getExpIdString(),
                space_post_id = getSpacePostIdString()
            ))
        }

        if (newMode == SpaceCommentsMode.Replies && uiState.mode == SpaceCommentsMode.Comments) {
            analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.screen_space_post_comments_close(
                exp_id = getExpIdString(),
                space_post_id = getSpacePostIdString()
            ))

            analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.screen_space_replies_open(
                exp_id = getExpIdString(),
                space_comment_id = replyRootComment?.original?.id?.rawValue ?: ""
            ))
        }

        uiState.mode = newMode
        checkIfUserCanAddComments()
    }

    /**
     * The caption text doubles as the placeholder: every branch writes captionText into the edit
     * field, so a disabled field shows the explanatory message in place of user text.
     */
    private fun checkIfUserCanAddComments() {
        // Show the caption placeholder and
        // enable/disable the send message TextView
        uiState.showTextField = authenticationSvc.showAddSpacePostButton(spacePostAccessLevel)
        // The checks run in order: kid accounts first, then COPPA-protected posts for
        // non-instructors, then the general permission. The first two return early with
        // commentRestricted set.
        if (authenticationSvc.isUserAKid()) {
            // Always disable comments for kids
            uiState.commentRestricted = true
            uiState.captionText = "SpaceCoppaCommentRestricted".getLocalized()
            uiState.sendTextViewEnabled = false
            uiState.editTextController.setText?.invoke(uiState.captionText)
            return
        }
        /* Disable comments for coppa protected posts
            - except if current user is instructor
         */
        if (spacePostCoppaProtected && !authenticationSvc.isUserInstructor()) {
            uiState.commentRestricted = true
            uiState.captionText = "SpaceCoppaPublicCommentRestricted".getLocalized()
            uiState.sendTextViewEnabled = false
            uiState.editTextController.setText?.invoke(uiState.captionText)
            return
        }
        // commentRestricted is cleared only here; showLoginOrSubscriptionScreen and
        // onReplyBtnClick read it to suppress login and subscribe prompts for restricted users.
        uiState.commentRestricted = false
        if (authenticationSvc.canAddPostAndComments(spacePostAccessLevel)) {
            // Enable add comment
            uiState.captionText = ""
            uiState.sendTextViewEnabled = true

        } else {
            // Disable comments
            uiState.captionText = if (spacePostAccessLevel == ExperienceDomainModel.SpacePostAccessLevel.User)
                // The placeholder depends on the access level and the mode. For example, access
                // level User in Replies mode gives SpaceRepliesDisabledForUsersPlaceholder; any
                // other level, including null, gives the Members variants.
                if (uiState.mode == SpaceCommentsMode.Comments) {
                    "SpaceCommentsDisabledForUsersPlaceholder".getLocalized()
                }
                else {
                    "SpaceRepliesDisabledForUsersPlaceholder".getLocalized()
                }
            else
                if (uiState.mode == SpaceCommentsMode.Comments) {
                    "SpaceCommentsDisabledForMembersPlaceholder".getLocalized()
                }
                else {
                    "SpaceRepliesDisabledForMembersPlaceholder".getLocalized()
                }
            uiState.sendTextViewEnabled = false
        }
        uiState.editTextController.setText?.invoke(uiState.captionText)
    }

    /**
     * Both the login and subscribe flows end here. The parent is told first, then permissions are
     * re-evaluated so the text field reflects the user's new state.
     */
    private fun onSubscribeFlowEnd() {
        parentOnSubscribeFlowEnd()
        checkIfUserCanAddComments()
    }

    private fun runSubscribeFlow() {
        subscribeFlowSvc.start(
            referrer = SubscribeFlowStartReferrer.Spaces,
            onEnd = { onSubscribeFlowEnd() }
        )
    }

    private fun runLoginFlow() {
        signInFlowSvc.start(
            onEnd = { onSubscribeFlowEnd() }
        )
    }

    /**
     * Restricted users get no flow. The User access level starts sign-in; every other level,
     * including null, starts the subscribe flow.
     */
    private fun showLoginOrSubscriptionScreen() {
        if (uiState.commentRestricted) {
            return
        }
        if (spacePostAccessLevel == ExperienceDomainModel.SpacePostAccessLevel.User) {
            runLoginFlow()
        } else {
            runSubscribeFlow()
        }
    }

    private fun selectCommentToReply(comment: CommentDataModel, showReplyCommentAndKeyboard: Boolean) {
        if (authenticationSvc.canAddPostAndComments(spacePostAccessLevel)) {
            replyUserId = comment.original.author
            uiState.replyUserNickname = cacheSvc.getData(comment.original.spaceAuthorId, SpaceAuthorDomainModel::class.java)?.userName?.let { "@$it" } ?: ""
            // With false, the comment only becomes the reply target; the reply preview and
            // keyboard stay as they are.
            if (showReplyCommentAndKeyboard) {
                uiState.commentToReply = comment
                uiState.commentToReplyVisible = true
                uiState.showKeyboard()
            }
        }
    }

    private fun showImagePreview(uri: Uri) {
        uiState.selectedArtworkImage = ArtworkImage("", ArtworkType.Gallery, artworkUri = uri)
        uiState.imagePreviewVisible = true
    }

    private fun showVideoPreview(uri: Uri) {
        navigationSvc.navigate(ScreenRoute.VideoScreen, VideoScreenNavParams(
            videoUrl = uri,
            loop = true,
            videoAnalyticsType = "Timelapse")
        )
    }

    /**
     * Acts only when sending is disabled: a tap on the disabled field offers login or subscription
     * instead.
     */
    override fun onSendTextClick() {
        if (!uiState.sendTextViewEnabled) {
            showLoginOrSubscriptionScreen()
        }
    }

    /**
     * With the keyboard open, a background tap only dismisses it. Otherwise the preview depends on
     * the media type; with no media the type is null and the else branch does nothing.
     */
    override fun onBackgroundClick() {
        if (uiState.keyboardVisible) {
            uiState.hideKeyboard()
        } else {
            val uri = uiState.mediaItem?.url ?: Uri.EMPTY
            when (uiState.mediaItem?.type) {
                SpacePostDomainModel.SpaceMediaItemType.Image -> {
                    showImagePreview(uri)
                }
                SpacePostDomainModel.SpaceMediaItemType.Video -> {
                    showVideoPreview(uri)
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * The empty flag is updated only in Comments mode so that reply counts don't change the
     * comments empty state. commentsCount is stored in both modes and used by the single-comment
     * checks in onCommentClick and onReplyBtnClick.
     */
    override fun onCommentsCountChanged(commentsCount: Int) {
        // Indicate if the comments feed is empty or not
        if (uiState.mode == SpaceCommentsMode.Comments) {
            uiState.commentsFeedEmpty = commentsCount == 0
        }
        uiState.commentsCount = commentsCount
    }

    /**
     * The return value tells the caller whether to animate the swipe. It reads keyboardVisible as
     * it stands after hideKeyboard returns.
     */
    override fun onAuthorClick(): Boolean {
        if (uiState.keyboardVisible) {
            uiState.hideKeyboard()
        }
        // Do not animate swipe if the keyboard was visible
        return !uiState.keyboardVisible
    }

    override fun onFeedLoadingStateChanged(loadingState: LoadingState) {
        uiState.loadingState = loadingState
    }

    /**
     * comments_open is logged on every visibility event, whatever the current mode.
     */
    override fun onScreenVisible() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.screen_space_post_comments_open(
            exp_id = getExpIdString(),
            space_post_id = getSpacePostIdString()
        ))
        // Check if the user can add comments or not
        checkIfUserCanAddComments()
        // Fade in the background image
        uiState.screenScope?.launch {
            // The alpha snaps to 0 and then animates to backgroundDefaultAlpha over 500 ms;
            // nothing is animated when screenScope is null.
            uiState.backgroundImageAlpha.snapTo(0f)
            uiState.backgroundImageAlpha.animateTo(
                targetValue = uiState.backgroundDefaultAlpha,
                animationSpec = tween(500)
            )
        }
    }

    /**
     * An empty caption stops the send. A disabled field holds a non-empty placeholder, so this
     * check alone does not catch it.
     */
    override fun onBtnSend() {
        if (uiState.captionText == "") {
            return
        }
        val commentId = replyRootComment?.original?.id
        // A reply send with no root comment does nothing. Because of this guard, the local
        // commentId is non-null whenever sendMode is Replies inside the coroutine.
        if (sendMode != SpaceCommentsMode.Replies || commentId != null) {
            val newCommentType = if (sendMode == SpaceCommentsMode.Comments) "Comment" else "Reply"
            // Show loading overlay
            uiState.loadingState = LoadingState.VisibleDimming(Color(0, 0.35f))
            // Add new comment
            viewModelScope.launch {
                // Replies are posted to the root comment's id and comments to the post's id; while
                // the post is not loaded the id is empty.
                val postId = if (sendMode == SpaceCommentsMode.Replies) commentId!! else spacePost?.id ?: SpacePostId("")
                val userToReplyId = if (sendMode == SpaceCommentsMode.Replies) replyUserId else null
                // sendMode is read again after this call returns, so the feed that is updated
                // follows its value at that moment.
                val result = spaceDataSvc.addComment(spacePostId = postId.rawValue, message = uiState.captionText, userId = userToReplyId?.rawValue)

                // Hide loading overlay
                uiState.loadingState = LoadingState.Hidden

                // Check for any error
                if (result.result != null) {
                    analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.space_post_comment_added(
                        exp_id = getExpIdString(),
                        space_post_id = getSpacePostIdString(),
                        type = newCommentType
                    ))

                    // Empty message text
                    uiState.editTextController.setText?.invoke("")
                    // Only reply sends clear the reply nickname and the target user; the reply
                    // root stays selected for further replies.
                    if (sendMode == SpaceCommentsMode.Replies) {
                        // Clear reply fields if needed
                        uiState.replyUserNickname = ""
                        replyUserId = null
                    }

                    // Notify comment added
                    onCommentAdded()

                    // Add comment to proper feed
                    when (sendMode) {
                        SpaceCommentsMode.Comments -> {
                            uiState.commentsFeedController.addNewComment?.invoke(result.result)
                        }
                        SpaceCommentsMode.Replies -> {
                            // A reply sent from Comments mode, through the reply button, is
                            // inserted into no feed; only the root comment's count below changes.
                            if (uiState.mode == SpaceCommentsMode.Replies) {
                                uiState.repliesFeedController.addNewComment?.invoke(result.result)
                            }
                            // The count is incremented on the root comment's model object itself,
                            // not on a copy held here.
                            replyRootComment?.let { it.original.commentsCount++ }
                        }
                    }

                    // Hide keyboard
                    uiState.hideKeyboard()
                    return@launch
                }
                // An UNAUTHORIZED error ends silently after the overlay is hidden. Any other error
                // shows a retry dialog, which re-runs onBtnSend with the caption and sendMode
                // current at that time.
                if (result.error != "UNAUTHORIZED") {
                    dialogBoxSvc.showRetryableError { onBtnSend() }
                    return@launch
                }
            }
        }
    }

    /**
     * Going back from the child screen closes the image preview opened by onBackgroundClick.
     */
    override fun onChildScreenBack() {
        uiState.imagePreviewVisible = false
    }

    /**
     * An empty comments feed opens the keyboard immediately.
     */
    override fun onCommentsFeedLoaded(empty: Boolean) {
        uiState.commentsFeedEmpty = empty
        if (empty) {
            uiState.showKeyboard()
        }
    }

    /**
     * Opens the post author's space with User access, ParentSpaces as the host and this screen's
     * host as the parent host. The author name is empty until the author view model has loaded it.
     */
    override fun onMainAuthorClick() {
       navigationSvc.navigate(
           ScreenRoute.SpaceScreen, 
           SpaceNavParams(
               null,
               null,
               spaceAuthorUserId = spacePost?.author?.rawValue,
               spacePostAccessLevel = ExperienceDomainModel.SpacePostAccessLevel.User,
               host = SpaceScreenHost.ParentSpaces,
               parentHost = screenHost,
               spaceAuthorName = spaceAuthorViewModel?.uiState?.authorName ?: "")
           )
    }

    /**
     * Finishes the switch that onCommentClick starts: that handler sets only repliesFeedActive,
     * and the mode changes here once the replies feed has loaded. The root then becomes the reply
     * target without showing the preview.
     */
    override fun onRepliesFeedLoaded(empty: Boolean) {
        if (uiState.mode == SpaceCommentsMode.Comments && uiState.repliesFeedActive) {
            updateMode(SpaceCommentsMode.Replies)
            uiState.replyRootComment?.let { selectCommentToReply(it, showReplyCommentAndKeyboard = false) }
        }
    }

    /**
     * Repeated visible events are ignored; only a hidden-to-visible transition updates the state.
     */
    override fun onKeyboardVisible() {
        if (uiState.keyboardVisible) {
            return
        }
        uiState.keyboardVisible = true

        // Example: the reply button in Comments mode sets sendMode to Replies and this flag to
        // false. When the keyboard appears the flag is reset and sendMode stays Replies instead of
        // becoming Comments.
        if (!handleKeyboardFocus) {
            handleKeyboardFocus = true
            return
        }

        sendMode = uiState.mode
    }

    /**
     * Hiding the keyboard always hides the reply preview.
     */
    override fun onKeyboardHide() {
        uiState.keyboardVisible = false
        uiState.commentToReplyVisible = false

        when (uiState.mode) {
            SpaceCommentsMode.Comments -> {
                uiState.replyUserNickname = ""
                // The field is cleared only when sending is enabled, because a disabled field
                // holds the placeholder text.
                if (uiState.sendTextViewEnabled) {
                    uiState.editTextController.setText?.invoke("")
                }
            }
            // In Replies mode the target falls back to the root comment, so a reply aimed at
            // another comment in the thread is dropped once the keyboard closes.
            SpaceCommentsMode.Replies -> {
                uiState.replyRootComment?.let {
                    selectCommentToReply(it, showReplyCommentAndKeyboard = false)

                    if (uiState.sendTextViewEnabled) {
                        uiState.editTextController.setText?.invoke("")
                    }
                }
            }
        }
    }

    /**
     * A null bitmap from the loader ends the share without any feedback.
     */
    override fun onSelectedImageShareClick(uri: Uri) {

        bitmapSvc.loadBitmapFromUri(
            url = uri.toString(),
            callback = { loadedBitmap ->
                loadedBitmap?.let { bitmap ->
                    val background = Bitmap.createBitmap(
                        bitmap.width,
                        bitmap.height,
                        Bitmap.Config.ARGB_8888).apply {
                        // JPEG stores no alpha, so the image is blended onto an opaque white
                        // bitmap of the same size before saving.
                        eraseColor(android.graphics.Color.WHITE)
                    }

                    val bmpWithBackground = bitmapSvc.blendBitmaps(
                        firstImage = bitmap,
                        secondImage = background,
                    )

                    // The white background is recycled as soon as blending is done.
                    background.recycle()

                    val file = bitmapSvc.saveBitmap(
                        bitmap = bmpWithBackground,
                        filename = "image.jpg",
                        format = Bitmap.CompressFormat.JPEG,
                        fileLocation = BitmapSvc.FileLocation.Cache
                    )

                    shareIntentSvc.shareFile(file, "image/jpeg")
                }
            }
        )
    }

    /**
     * In Comments mode a tap either only dismisses the keyboard or selects the comment as the
     * reply root; the mode switch waits for onRepliesFeedLoaded.
     */
    override fun onCommentClick(comment: CommentDataModel) {
        when (uiState.mode) {
            // We want to open the replies when the user selects a comment
            SpaceCommentsMode.Comments -> {
                if (uiState.keyboardVisible) {
                    // Only hide the keyboard
                    uiState.hideKeyboard()
                } else {
                    uiState.replyRootComment = comment
                    replyRootComment = comment
                    uiState.repliesFeedActive = true
                }
            }
            SpaceCommentsMode.Replies -> {
                // When the root is the only comment, the keyboard opens without the reply preview,
                // since the preview would repeat the root shown above it.
                if (comment.isRoot && uiState.commentsCount == 1) {
                    // Reply to the only comment available
                    selectCommentToReply(comment, showReplyCommentAndKeyboard = false)
                    uiState.showKeyboard()
                } else {
                    // Show reply comment and keyboard
                    selectCommentToReply(comment, showReplyCommentAndKeyboard = true)
                }
            }
        }
    }

    /**
     * Permission and restriction are both required; otherwise a login or subscribe prompt is
     * offered, but only while the text field is shown.
     */
    override fun onReplyBtnClick(comment: CommentDataModel) {
        if (authenticationSvc.canAddPostAndComments(spacePostAccessLevel) && !uiState.commentRestricted) {
            // Avoid handling focus when receiving onKeyboardVisible
            if (!uiState.keyboardVisible) {
                // The flag is set only when the keyboard is hidden. If the keyboard were already
                // visible, onKeyboardVisible would return early and the flag would never be reset.
                handleKeyboardFocus = false
            }
            sendMode = SpaceCommentsMode.Replies
            if (uiState.mode == SpaceCommentsMode.Replies && comment.isRoot && uiState.commentsCount == 1) {
                // Reply to the only comment available
                selectCommentToReply(comment, showReplyCommentAndKeyboard = false)
                uiState.showKeyboard()
            } else {
                // Find root comment if necessary
                if (uiState.mode == SpaceCommentsMode.Comments) {
                    // In Comments mode the tapped comment becomes the private reply root, so the
                    // reply is posted under it. In Replies mode the root stays the feed's root,
                    // and the tapped comment only supplies replyUserId.
                    replyRootComment = comment
                }
                // Show reply comment and keyboard
                selectCommentToReply(comment, showReplyCommentAndKeyboard = true)
            }
        } else {
            // The prompt appears only when the text field is shown at all.
            if (uiState.showTextField) {
                showLoginOrSubscriptionScreen()
            }
        }
    }

    override fun onFeedOverscrollPercentageChanged(percentage: Float) {
        // The toolbar fades as the feed overscrolls; for example, a percentage of 0.25 gives an
        // alpha of 0.75.
        uiState.toolBarAlpha = 1f - percentage
    }

    /**
     * The toolbar background alpha follows the first item's scroll percentage directly.
     */
    override fun onFeedFirstItemScrollPercentageChanged(percentage: Float) {
        uiState.toolBarBackgroundAlpha = percentage
    }

    /**
     * When the keyboard or reply preview is open, back only closes them.
     */
    override fun onBackPress() {
        if (uiState.commentToReplyVisible || uiState.keyboardVisible) {
            uiState.hideKeyboard()
        } else {
            // The reply state is reset in one main-thread post, and the mode switch is posted 100
            // ms later. The switch therefore runs after the reset and logs replies_close followed
            // by comments_open.
            if (uiState.mode == SpaceCommentsMode.Replies) {
                // Clear the reply state, then switch back to the comments mode
                Handler(Looper.getMainLooper()).post {
                    uiState.repliesFeedActive = false
                    uiState.replyUserNickname = ""
                    replyUserId = null
                    uiState.captionText = ""
                    uiState.editTextController.setText?.invoke(uiState.captionText)
                }
                Handler(Looper.getMainLooper()).postDelayed({ updateMode(SpaceCommentsMode.Comments) }, 100)
            } else {
                // Back in Comments mode logs the close event and hands control to the parent;
                // nothing happens if no parent handler is set.
                analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.screen_space_post_comments_close(
                    exp_id = getExpIdString(),
                    space_post_id = getSpacePostIdString()
                ))
                uiState.parentBackHandler?.invoke()
                return
            }
        }
    }

    /**
     * The root comment's count is decremented only in Replies mode, but the parent is notified in
     * both modes.
     */
    override fun onCommentDeleted() {
        if (uiState.mode == SpaceCommentsMode.Replies) {
            uiState.replyRootComment?.let { it.original.commentsCount-- }
        }

        onCommentDeleted.invoke()
    }
}
