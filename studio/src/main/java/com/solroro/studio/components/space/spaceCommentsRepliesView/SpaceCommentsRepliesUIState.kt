/*
 * Holds the Compose-observable state of a screen that shows comments and replies for a space post,
 * together with a Listener through which the UI reports clicks, keyboard, feed and scroll events.
 * Many fields are snapshot state, so writing them recomposes whatever reads them, while
 * commentsFeedActive and placeholderText are derived and recompute from repliesFeedActive and
 * mode. Comments and replies each have their own feed controller. reset clears the restriction
 * flag, count and caption, and the keyboard methods act only through the edit-text controller's
 * optional focus callbacks.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import android.net.Uri

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solroro.studio.components.space.spaceAuthor.SpaceAuthorState
import com.solroro.studio.components.space.spaceCommentsFeedView.CommentDataModel
import com.solroro.studio.components.space.spaceCommentsFeedView.SpaceCommentsFeedViewController
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.ui.ComposeEditTextController
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.Color

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceCommentsRepliesUIState(val listener: Listener) : KoinComponent {
    val dialogBoxSvc: DialogBoxSvc by inject()
    /**
     * Callbacks the screen raises; onAuthorClick returns a Boolean to its caller, unlike the other
     * callbacks, which return nothing.
     */
    interface Listener {
        fun onCommentsCountChanged(commentsCount: Int)

        fun onReplyBtnClick(comment: CommentDataModel)
        fun onCommentClick(comment: CommentDataModel)

        fun onAuthorClick(): Boolean
        fun onMainAuthorClick()
        fun onBackgroundClick()
        fun onBackPress()

        fun onCommentsFeedLoaded(empty: Boolean)
        fun onRepliesFeedLoaded(empty: Boolean)

        fun onSelectedImageShareClick(uri: Uri)

        fun onChildScreenBack()

        fun onScreenVisible()

        fun onSendTextClick()
        fun onBtnSend()

        fun onKeyboardVisible()
        fun onKeyboardHide()

        fun onFeedLoadingStateChanged(loadingState: LoadingState)

        fun onFeedOverscrollPercentageChanged(percentage: Float)
        fun onFeedFirstItemScrollPercentageChanged(percentage: Float)

        fun onCommentDeleted()
    }

    /**
     * Plain properties, not snapshot state, so assigning them causes no recomposition.
     */
    var spaceAuthorUIState: SpaceAuthorState? = null

    var screenScope: CoroutineScope? = null
    var mediaItem: SpacePostDomainModel.SpaceMediaItem? by mutableStateOf(null)

    var mode: SpaceCommentsMode by mutableStateOf(SpaceCommentsMode.Comments)

    var replyRootComment: CommentDataModel? by mutableStateOf(null)

    /**
     * Starts as a visible dimming state, so the screen is dimmed until a caller assigns another
     * LoadingState.
     */
    var loadingState: LoadingState by mutableStateOf(
        LoadingState.VisibleDimming(
            Color(0, 0.35f)
        )
    )

    val backgroundDefaultAlpha: Float = 1f

    var repliesFeedActive: Boolean by mutableStateOf(false)
    /**
     * Always the inverse of repliesFeedActive, so exactly one of the two feeds counts as active at
     * any time.
     */
    val commentsFeedActive: Boolean by derivedStateOf { !repliesFeedActive }

    /**
     * Starts at 0. Its value is changed by animating it inside a coroutine, while replacing the
     * whole object through this var is not observed by Compose.
     */
    var backgroundImageAlpha: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /**
     * Starts at 1, the same value reset restores.
     */
    var commentsCount: Int by mutableStateOf(0 + 1)

    var toolBarAlpha: Float by mutableStateOf(1f)
    var toolBarBackgroundAlpha: Float by mutableStateOf(0f)

    var selectedArtworkImage: ArtworkImage? by mutableStateOf(null)
    var imagePreviewVisible: Boolean by mutableStateOf(false)
    var commentToReplyVisible: Boolean by mutableStateOf(false)
    var commentToReply: CommentDataModel? by mutableStateOf(null)

    var spacePostId: SpacePostId? by mutableStateOf(null)

    var parentBackHandler: (() -> Unit)? = null

    /**
     * Re-read whenever mode changes. The when covers both modes and picks the comment or the reply
     * placeholder key.
     */
    val placeholderText: String by derivedStateOf {
        when (mode) {
            SpaceCommentsMode.Comments -> getLocalized("SpaceCommentPlaceholder")
            SpaceCommentsMode.Replies -> getLocalized("SpaceReplyPlaceholder")
        }
    }

    var editTextController: ComposeEditTextController = ComposeEditTextController()
    var showTextField: Boolean by mutableStateOf(false)
    var sendTextViewHeight: Int by mutableIntStateOf(0)
    var captionText: String by mutableStateOf("")
    var commentRestricted: Boolean by mutableStateOf(false)
    var sendTextViewEnabled: Boolean by mutableStateOf(true)
    /**
     * Fixed limit for the input text. captionTextChanged stores text without checking it.
     */
    val maxTextLength: Int = 800

    var replyUserNickname: String by mutableStateOf("")
    var keyboardVisible: Boolean by mutableStateOf(false)
    var commentsFeedEmpty: Boolean by mutableStateOf(false)

    var commentsFeedController: SpaceCommentsFeedViewController = SpaceCommentsFeedViewController()
    var repliesFeedController: SpaceCommentsFeedViewController = SpaceCommentsFeedViewController()

    /**
     * Clears only these three values; mode, reply target, feeds and visibility flags keep their
     * current values.
     */
    fun reset() {
        commentRestricted = false
        commentsCount = 1
        captionText = ""
    }

    fun captionTextChanged(text: String) {
        captionText = text
    }

    fun showKeyboard() {
        // Safe call, so nothing happens if no requestFocus callback has been attached to the
        // controller.
        this.editTextController.requestFocus?.invoke()
    }

    fun hideKeyboard() {
        // The reply banner is hidden even when no clearFocus callback is attached.
        this.editTextController.clearFocus?.invoke()
        commentToReplyVisible = false
    }


}
