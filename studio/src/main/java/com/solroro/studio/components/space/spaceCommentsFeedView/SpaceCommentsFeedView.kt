/*
 * Shows a scrolling feed of comments for one space post, backed by a view model that is created
 * once per post id and supplies the list, its scroll state and a listener. The feed reports
 * progress values to its caller: how far it has been overscrolled, and how far the top spacer has
 * scrolled away. It also passes keyboard height changes to the state holder. The controller is
 * given the listener's add-comment function on every composition. `CommentView` draws one comment
 * card and loads its author's name, image and instructor flag through its own
 * `SpaceAuthorViewModel`.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.compose.foundation.Image
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.NestedOverscrollConnection
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.components.space.spaceAuthor.SpaceAuthorViewModel
import com.solroro.studio.components.space.spaceCommentsRepliesView.SpaceCommentsMode
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.CustomTypefaceSpan
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.collectFirstItemOffset
import com.solroro.studio.utils.compose.toInt
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SpaceCommentsFeedView(
    spacePostId: SpacePostId?,
    spaceId: String,
    experienceId: ExperienceId?,
    bottomPadding: Dp,
    snackbarPosition: SnackbarPosition,
    mode: SpaceCommentsMode,
    model: SpacePostDomainModel?,
    onCommentDeleted: () -> Unit,
    onCommentClick: (CommentDataModel) -> Unit,
    onReplyBtnClick: (CommentDataModel) -> Unit,
    onVisibilityChanged: ((visible: Boolean) -> Unit)? = null,
    loadingStateListener: (LoadingState) -> Unit,
    active: Boolean,
    host: SpaceScreenHost?,
    controller: SpaceCommentsFeedViewController,
    onOverscrollPercentageChanged: (Float) -> Unit,
    onFirstItemScrollPercentageChanged: (Float) -> Unit,
    onTopPaddingClick: () -> Unit,
    onAuthorClick: () -> Boolean,
    onCommentsCountChanged: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // With no post id the function returns before creating a view model, so nothing is drawn.
    val postId = spacePostId ?: return
    // The key includes the post id, so each post gets its own view model in the owner's store. The
    // factory only runs when that key is first created, so later changes to mode, model or
    // callbacks do not reach an existing instance.
    val spaceCommentsFeedViewModel: SpaceCommentsFeedViewModel =
        viewModel(
            key = "SpaceCommentsFeedViewModel${postId.rawValue}",
            factory =
                SpaceCommentsFeedViewModelFactory(
                    postId,
                    SpaceId(spaceId),
                    experienceId,
                    snackbarPosition,
                    model,
                    mode,
                    host,
                    onVisibilityChanged,
                    onAuthorClick,
                    onCommentDeleted,
                    loadingStateListener,
                ),
        )

    val uiState = spaceCommentsFeedViewModel.uiState

    // This runs on every recomposition, so the controller always points at the current listener.
    controller.addNewComment = uiState.listener::addNewComment

    // Keyed on the size, so this fires on first composition and on every count change, but not
    // when items are swapped and the count stays the same.
    LaunchedEffect(uiState.commentsList.size) {
        onCommentsCountChanged?.invoke(uiState.commentsList.size)
    }

    // Restarts whenever the post or the active flag changes; turning inactive does nothing. Index
    // 0 is the top spacer item, so Replies mode jumps back to the very top.
    LaunchedEffect(postId, active) {
        if (active) {
            uiState.listener.onScreenOpen()
            if (mode == SpaceCommentsMode.Replies) {
                uiState.commentsListState.scrollToItem(0)
            }
        }
    }

    // The top gap is not padding but the first list item, so it scrolls with the list and can take
    // clicks.
    val contentPadding =
        PaddingValues(
            top = 0.dp,
            bottom = bottomPadding,
        )

    val context = LocalContext.current
    // If the font cannot be loaded, `handleSpan` is null and only the colour span is applied.
    val typeface = ResourcesCompat.getFont(context, R.font.poppins_medium)
    val handleSpan = typeface?.let { CustomTypefaceSpan(it) }
    // Remembered without keys, so the spans built on first composition are reused for the life of
    // this composition.
    val spans = remember {
        listOfNotNull(ForegroundColorSpan(AppColor.foreground1.toInt()), handleSpan)
    }
    val coroutineScope = rememberCoroutineScope()

    val currentKeyboardHeightPx = WindowInsets.ime.asPaddingValues().calculateBottomPadding().toPx()
    // Starts at 0, so the first run passes the full current keyboard height as the change.
    var previousKeyboardHeight by remember { mutableStateOf(0f) }
    LaunchedEffect(currentKeyboardHeightPx) {
        // Example: the keyboard opens from 0 to 800 px, giving +800; when it closes again, the
        // change is -800.
        val keyboardHeightDiff = currentKeyboardHeightPx - previousKeyboardHeight
        previousKeyboardHeight = currentKeyboardHeightPx
        // Launched in the remembered scope rather than the effect's own scope, so a new height
        // does not cancel an adjustment that is still running.
        coroutineScope.launch {
            scrollCommentsByKeyboardDelta(uiState, keyboardHeightDiff)
        }
    }

    // Keyed only on the scope, so `overscrollLimit` is read once; later changes to it are not
    // applied to this connection.
    val overscrollScrollConnection = remember(coroutineScope) {
        NestedOverscrollConnection(
            scope = coroutineScope,
            overscrollLimit = uiState.overscrollLimit,
        )
    }

    // Keyed on the animated value, so this reruns each time the overscroll amount changes.
    // Example: with a limit of 200 and an amount of 50, the result is 0.25; negative amounts clamp
    // to 0.
    LaunchedEffect(overscrollScrollConnection.overscrollAmountAnimatable.value, active) {
        if (active) {
            onOverscrollPercentageChanged(
                (overscrollScrollConnection.overscrollAmountAnimatable.value / uiState.overscrollLimit).coerceIn(0f, 1f),
            )
        }
    }

    // Reads 0 until the offset flow emits its first value.
    val firstItemOffsetState =
        uiState.commentsListState.collectFirstItemOffset().collectAsState(initial = 0)

    // This is the distance over which the top spacer reaches the bottom of the toolbar, in pixels.
    val scrollAnimationDistance =
        (uiState.listTopPadding - UI.statusBarHeight - toolbarHeight).toPx()

    LaunchedEffect(firstItemOffsetState.value, active) {
        if (active) {
            // Worked trace with a distance of 300: an offset of -150 gives 2*0.5-1 = 0, -225 gives
            // 0.5, and -300 gives 1. So the first half of the scroll reports 0, and the value then
            // ramps to 1. Once the spacer is no longer the first visible item, the result is
            // always 1.
            onFirstItemScrollPercentageChanged(
                if (uiState.commentsListState.firstVisibleItemIndex == 0) {
                    (2 * (-firstItemOffsetState.value / scrollAnimationDistance) - 1).coerceIn(
                        0f,
                        1f,
                    )
                } else {
                    1f
                },
            )
        }
    }

    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .nestedScroll(overscrollScrollConnection)
                .graphicsLayer {
                    // Moves the whole feed by the overscroll amount at draw time, without a new
                    // layout pass.
                    translationY = overscrollScrollConnection.overscrollAmountAnimatable.value
                },
    ) {
        // With no comments the box stays empty; the top spacer is not drawn either.
        if (uiState.commentsList.isNotEmpty()) {
            // Turns off the default overscroll effect inside the list, so only the nested
            // connection's translation is visible.
            CompositionLocalProvider(
                LocalOverscrollConfiguration provides null,
            ) {
                LazyColumn(
                    modifier =
                        Modifier
                            .imePadding(),
                    state = uiState.commentsListState,
                    contentPadding = contentPadding,
                    verticalArrangement = Arrangement.spacedBy(uiState.listSpacing),
                ) {
                    // Index 0 is a spacer of `listTopPadding` height; taps on it are passed to
                    // `onTopPaddingClick`.
                    item {
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(uiState.listTopPadding)
                                    .noRippleClickable {
                                        onTopPaddingClick()
                                    },
                        )
                    }
                    // Items are keyed by comment id, so ids must be unique within the list,
                    // because `LazyColumn` rejects duplicate keys.
                    itemsIndexed(
                        uiState.commentsList,
                        key = { _, commentItem -> commentItem.original.id.rawValue },
                    ) { index, commentItem ->
                        val isCurrentItem = commentItem.isRoot
                        // The current item is the root comment of Replies mode. It gets a
                        // border and styled spans on its @ prefix. Delete shows on the comments
                        // the user may delete, and the reply count outside Replies mode. The null
                        // animation specs turn off fade and placement animations.
                        CommentView(
                            commentItem,
                            showDelete = commentItem.showDeleteButton,
                            showReplyCount = mode != SpaceCommentsMode.Replies,
                            onCommentDeleteBtn = uiState.listener::onCommentDeleteClick,
                            onCommentClick = onCommentClick,
                            onReplyBtnClick = onReplyBtnClick,
                            spans = if (isCurrentItem) spans else null,
                            modifier =
                                Modifier
                                    .animateItem(
                                        fadeInSpec = null,
                                        fadeOutSpec = null,
                                        placementSpec = null,
                                    ),
                            onAuthorClick = { name -> uiState.listener.onAuthorClick(index, name) },
                            highlighted = isCurrentItem,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one comment card whose clicks go out through the callbacks; `highlighted` adds an accent
 * border.
 */
@Composable
fun CommentView(
    commentPostDataModel: CommentDataModel,
    showDelete: Boolean,
    showReplyCount: Boolean,
    onCommentDeleteBtn: (commentPost: SpacePostDomainModel) -> Unit,
    onCommentClick: (CommentDataModel) -> Unit,
    onReplyBtnClick: (CommentDataModel) -> Unit,
    spans: List<Any>? = null,
    onAuthorClick: (authorName: String) -> Unit,
    highlighted: Boolean,
    modifier: Modifier,
) {
    val commentPost = commentPostDataModel.original
    // Remembered without keys, so the author view model is created once per item composition.
    // Items are keyed by comment id, so a different comment gets a new composition.
    val spaceAuthorViewModel =
        remember {
            SpaceAuthorViewModel(commentPost.spaceAuthorId, false)
        }
    val uiState = spaceAuthorViewModel.uiState
    with(UI) {
        // Padding comes before clip and background, so the card sits 22 dp in from each side. The
        // border uses the same 10 dp shape as the clip, and a tap anywhere else on the card
        // triggers `onCommentClick`.
        Box(
            modifier =
                modifier
                    .alpha(1f)
                    .fillMaxWidth()
                    .padding(start = 22.dp, end = 22.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(AppColor.background1)
                    .then(
                        if (highlighted) {
                            Modifier.border(
                                width = 0.6.dp,
                                color = AppColor.accent2,
                                shape = RoundedCornerShape(10.dp),
                            )
                        } else {
                            Modifier
                        },
                    ).noRippleClickable {
                        onCommentClick(commentPostDataModel)
                    },
        ) {
            // The 44 dp end padding keeps the text clear of the 44 dp delete and reply boxes on
            // the right edge.
            Row(
                modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 44.dp, bottom = 20.dp),
            ) {
                ImageView(
                    uri = uiState.imageUrl,
                    modifier = Modifier.size(36.dp).clip(CircleShape),
                )
                Spacer(width = 10.dp)
                Column(modifier = Modifier.padding(top = 7.dp)) {
                    Row(
                        Modifier.noRippleClickable {
                            onAuthorClick(uiState.authorName ?: "")
                        },
                    ) {
                        // The non-filling weight lets a long name shrink and ellipsize, so the
                        // instructor badge after it stays visible.
                        TextView(
                            text = uiState.authorName ?: "",
                            modifier =
                                Modifier
                                    .padding(top = 1.dp)
                                    .weight(1f, false),
                            style = AppTextStyle.body9,
                            color = AppColor.foreground1,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (uiState.isInstructor) {
                            Spacer(width = 6.dp)
                            TextView(
                                "SpaceInstructorAuthorTitle".localized,
                                modifier =
                                    Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(AppColor.accent2)
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                style = AppTextStyle.body3,
                                color = AppColor.contrastForeground1,
                            )
                        }
                    }
                    Spacer(height = 7.dp)
                    // When a reply target exists, the text becomes "@name message". Each span
                    // covers index 0 to length+1, which is the "@" plus the name but not the
                    // space: for "ann" that is [0,4), "@ann".
                    TextView(
                        text =
                            if (commentPost.replyToUser != "") {
                                SpannableString(
                                    "@${commentPost.replyToUser} ${commentPost.message}",
                                ).apply {
                                    spans?.forEach { span ->
                                        setSpan(span, 0, commentPost.replyToUser.length + 1, 0)
                                    }
                                }
                            } else {
                                SpannableString(commentPost.message)
                            },
                        style = AppTextStyle.body2.copy(lineHeight = 20.sp),
                        color = AppColor.midtone1,
                    )
                    // Hidden when the count is 0, and always hidden in Replies mode because
                    // `showReplyCount` is false there.
                    if (commentPost.commentsCount > 0 && showReplyCount) {
                        Spacer(height = 14.dp)
                        TextView(
                            text =
                                if (commentPost.commentsCount == 1) {
                                    "SpaceCommentsRepliesCountSingle".localized(commentPost.commentsCount)
                                } else {
                                    "SpaceCommentsRepliesCountPlural".localized(commentPost.commentsCount)
                                },
                            style = AppTextStyle.button5,
                            color = AppColor.accent3,
                        )
                    }
                }
            }
            // This invisible 56 by 44 dp box sits at the top start over the avatar. It is drawn
            // after the row, so taps there reach `onAuthorClick` instead of the card's click.
            Box(
                modifier =
                    Modifier
                        .height(44.dp)
                        .width(56.dp)
                        .noRippleClickable {
                            onAuthorClick(uiState.authorName ?: "")
                        },
            )
            // Delete passes the domain model, `commentPost`, not the data model the other
            // callbacks receive.
            if (showDelete) {
                Box(
                    modifier =
                        Modifier
                            .size(44.dp)
                            .align(Alignment.TopEnd)
                            .noRippleClickable {
                                onCommentDeleteBtn(commentPost)
                            },
                ) {
                    Image(
                        painter = painterResource(R.drawable.space_btn_delete_comment),
                        modifier = Modifier.size(14.dp).align(Alignment.Center),
                        contentDescription = null,
                    )
                }
            }
            // The reply button is always shown, at the bottom end of the card.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .align(Alignment.BottomEnd)
                        .noRippleClickable {
                            onReplyBtnClick(commentPostDataModel)
                        },
            ) {
                Image(
                    painter = painterResource(R.drawable.space_reply_btn),
                    modifier = Modifier.align(Alignment.Center),
                    contentDescription = null,
                )
            }
        }
    }
}
