/*
 * Drives the comments or replies feed under one space post. It finds the root post from the
 * argument, the cache or a network call, then fills uiState.commentsList page by page through
 * loadMoreCommentsPage, using nextCommentsCursor as the page position and isLoading to keep page
 * loads from overlapping. A scroll listener on the list state asks for the next page near the end
 * of the list. Delete, add and author-click events from the UI state come back through the
 * Listener methods, and results go out through the constructor callbacks.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.models.id.UserId
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.SpaceDataSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.analytics.EventType
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.Color
import com.solroro.studio.utils.compose.collectLastVisibleIndexIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * onFeedLoaded gets true when the feed has nothing to show. The Boolean from onAuthorClick decides
 * whether author navigation goes ahead. loadingStateListener shows the dimming overlay during
 * loads and deletes and hides it afterwards.
 */
class SpaceCommentsFeedViewModel(val spacePostId: SpacePostId,
                                 val spaceId: SpaceId,
                                 val experienceId: ExperienceId?,
                                 val snackBarPosition: SnackbarPosition,
                                 var rootPost: SpacePostDomainModel?,
                                 val mode: SpaceCommentsMode,
                                 val screenHost: SpaceScreenHost?,
                                 val onFeedLoaded: ((isEmpty: Boolean) -> Unit)? = null,
                                 val onAuthorClick: () -> Boolean,
                                 val onCommentDeleted: () -> Unit,
                                 val loadingStateListener: (LoadingState) -> Unit): ViewModel(), KoinComponent,
    SpaceCommentsFeedUIState.Listener {
    private val cacheSvc: CacheSvc by inject()
    private val spaceDataSvc: SpaceDataSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    /**
     * Number of rows left past the last visible row at which the next page is requested.
     */
    private val scrollThreshold: Int = 3
    /**
     * Read once at construction, so later changes to the signed-in user are not reflected here.
     */
    private val isUserInstructor:Boolean = authenticationSvc.isUserInstructor()
    private val currentUserId:UserId? = authenticationSvc.getCurrentUserDomainModel()?.id
    private var commentsCount:Int = 0
    /**
     * Starts true so the first onScreenOpen is skipped, because init already reports onFeedLoaded.
     */
    private var wasInitCalled: Boolean = true

    /**
     * Null means start from the first page; an empty string means there are no more pages and
     * stops loading.
     */
    var nextCommentsCursor: String? = null
    /**
     * Set to true before a page fetch is launched; while it stays true, further load requests
     * return at once.
     */
    var isLoading = false

    val uiState: SpaceCommentsFeedUIState = SpaceCommentsFeedUIState(this)

    init {
        if(rootPost == null){
            // A post handed over through the cache under this post id is used before falling back
            // to fetching it.
            rootPost = cacheSvc.removeData(spacePostId, SpacePostDomainModel::class.java)
        }
        viewModelScope.launch {
            if(rootPost == null) {
                rootPost = spaceDataSvc.getSpacePost(
                    spaceId = spaceId.rawValue,
                    spacePostId = spacePostId.rawValue
                )
            }
            // If the post could not be found, the count is 0 and no comments are requested.
            commentsCount = rootPost?.commentsCount ?: 0
            if(mode == SpaceCommentsMode.Replies){
                // In Replies mode the root post is shown first in bold. onFeedLoaded(true) is
                // still reported when there are no replies, even though the list then holds this
                // one row.
                addRootComment()
            }

            if(commentsCount > 0) {
                loadingStateListener(LoadingState.VisibleDimming(
                    color = Color(0, 0.35f)
                ))
                // refresh = true clears the cursor, so the first page is requested.
                loadMoreComments(true)

            } else {
                //reset loading state
                loadingStateListener(LoadingState.Hidden)
                onFeedLoaded?.let { it(true) }
            }

            // Registered after the first load starts; scroll events during that load are dropped
            // by the isLoading check.
            setupMoreItemsListener()
        }
    }

    private val expIdString:String
        get(){ return this.experienceId?.rawValue ?: "" }

    private val spacePostIdString:String
        get(){ return this.spacePostId.rawValue }

    private fun addRootComment(){
        rootPost?.let {
            uiState.commentsList.add(CommentDataModel(original = it, showDeleteButton = false, isRoot = true))
        }
    }

    /**
     * Instructors may delete any comment, other users only their own. A null current user id never
     * matches an author.
     */
    internal fun showDeleteButtonForComment(post:SpacePostDomainModel):Boolean{
        return isUserInstructor || (currentUserId != null && currentUserId == post.author)
    }

    private fun setupMoreItemsListener(){
        uiState.commentsListState.collectLastVisibleIndexIn(
            viewModelScope,
            object : FlowCollector<Int> {
                override suspend fun emit(value: Int) {
                    // With 20 rows loaded and a last visible index of 16, 16 + 1 + 3 = 20 >= 20,
                    // so the next page is requested.
                    if(value + 1 + scrollThreshold >= uiState.commentsList.size){
                       loadMoreComments(false)
                    }
                }

            }
        )
    }

    private fun loadMoreComments(refresh: Boolean) {
        if(isLoading){
            return
        }

        // Clearing the cursor first keeps an earlier empty-string "no more pages" value from
        // blocking a refresh.
        if(refresh){ nextCommentsCursor = null }

        if(commentsCount == 0 || nextCommentsCursor == ""){
            return
        }

        isLoading = true

        viewModelScope.launch {
            loadMoreCommentsPage(refresh, this@SpaceCommentsFeedViewModel)
        }
    }

    override fun onScreenOpen(){
        // The first open is already handled by init
        if(!wasInitCalled){
            // On a reopen, emptiness comes from the rows now in the list rather than from the
            // post's comment count.
            onFeedLoaded?.let { it(uiState.commentsList.size == 0) }
        } else{
            wasInitCalled = false
        }
    }

    override fun onCommentDeleteClick(comment:SpacePostDomainModel){
        dialogBoxSvc.showRegularDialogBox(
            title = "SpaceDeleteCommentDialogBoxTitle".localized(),
            body = "SpaceDeleteCommentDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                    color = DialogBoxButtonColor.Neutral
                ),
                DialogBoxButtonModel(
                    text = "DialogBoxRemove".localized,
                    color = DialogBoxButtonColor.Negative,
                    action = {
                        deleteComment(comment)
                    }
                )
            )
        )
    }

    private fun deleteComment(comment:SpacePostDomainModel){
        // Only used to label the analytics event.
        val commentType = if(mode == SpaceCommentsMode.Comments) "Comment" else "Reply"
        loadingStateListener(LoadingState.VisibleDimming(
            color = Color(0, 0.35f)
        ))

        viewModelScope.launch {
            if(spaceDataSvc.deleteComment(comment.id.rawValue)) {
                analyticsSvc.log(CPXAnalyticsEvent.screen_spaces.space_post_comment_deleted(
                    exp_id = this@SpaceCommentsFeedViewModel.expIdString,
                    space_post_id = this@SpaceCommentsFeedViewModel.spacePostIdString,
                    space_post_comment_id = comment.id.rawValue,
                    type = commentType
                ))

                // Rows are matched by equality with the deleted post, and every matching row is
                // removed.
                this@SpaceCommentsFeedViewModel.uiState.commentsList.removeIf {it.original == comment}
                onCommentDeleted()

            } else {
                // A retry runs the whole delete again, including showing the dimming.
                dialogBoxSvc.showRetryableError {
                    deleteComment(comment)
                }
            }

            // Hidden after both success and failure; in the failure case the retry dialog has
            // already been shown.
            loadingStateListener(LoadingState.Hidden)
        }
    }

    override fun addNewComment(comment:SpacePostDomainModel){
        viewModelScope.launch {
            // A comment whose id is already in the list is not added again, but the UI update
            // below still runs.
            if(uiState.commentsList.firstOrNull{it.original.id == comment.id} == null) {
                uiState.commentsList.add(
                    CommentDataModel(
                        comment,
                        showDeleteButtonForComment(comment)
                    ))
            }

            // Switches to the main thread for the UI update that follows the list change.
            withContext(Dispatchers.Main) {
                addNewCommentUi(this@SpaceCommentsFeedViewModel)
            }
        }
    }

    override fun onAuthorClick(index: Int, name: String) {
        // The callback can cancel navigation by returning false.
        if(!onAuthorClick.invoke()){
            return
        }

        // The index must fall within the current list, or this lookup throws.
        val author = uiState.commentsList[index].original.author

        navigationSvc.navigate(
            ScreenRoute.SpaceScreen,
            SpaceNavParams(
                null,
                null,
                ExperienceDomainModel.SpacePostAccessLevel.User,
                SpaceScreenHost.ParentSpaces,
                screenHost,
                author.rawValue,
                name
            )
        )
    }
}
