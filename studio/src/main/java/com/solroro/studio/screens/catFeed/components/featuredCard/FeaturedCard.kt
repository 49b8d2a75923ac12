/*
 * Draws a featured feed card in Compose: a full-width image with a bottom gradient and, once
 * content has loaded, a fading overlay with banner text, a title, tappable tags and two buttons. A
 * FeaturedCardViewModel per feed item id holds the UI state, and the composable reads it and sends
 * clicks to uiState.listener. The title's measured height is written back into that state, and the
 * gradient's height depends on whether the title is a single line. While composed, the card's
 * ViewModel also takes the app-wide resume listener slot.
 */
package com.solroro.studio.screens.catFeed.components.featuredCard

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.SolroroStudioApp
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.IconButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

@Composable
fun FeaturedCard(
    feedItem: CatFeedItemDomainModel,
    onItemLoaded: (Bitmap?) -> Unit,
    onBookMarkClick: () -> Unit,
) {
    // The factory is built on every recomposition, but viewModel only calls it when no ViewModel
    // is stored under the key yet, so later changes to feedItem or the callbacks do not reach an
    // existing ViewModel.
    val factory = FeaturedCardViewModelFactory(feedItem, onItemLoaded, onBookMarkClick)
    // Keyed on the item's id, so each item gets its own ViewModel from the same store owner, and
    // two cards with the same id would share one.
    val cardVM: FeaturedCardViewModel = viewModel(key = feedItem.id.rawValue, factory = factory)
    val uiState = cardVM.uiState

    // Keyed on the ViewModel, so the resume listener is registered again whenever the card's
    // ViewModel changes and cleared when it leaves. The app holds a single listener slot: the card
    // composed most recently takes it, and disposing a card clears it only if it still holds it.
    DisposableEffect(cardVM) {
        // Bound once into a val so the identity check in onDispose compares against the exact
        // object that was stored; evaluating cardVM::onAppResume again would create a new object
        // that never matches with ===.
        val resumeListener = cardVM::onAppResume
        SolroroStudioApp.appResumeListener = resumeListener
        onDispose {
            // Clearing only on identity leaves the slot alone when a newer card has already
            // replaced this card's listener.
            if (SolroroStudioApp.appResumeListener === resumeListener) {
                SolroroStudioApp.appResumeListener = null
            }
        }
    }
    // The listener is read once per composition, and the card-wide click below calls it.
    val listener = uiState.listener
    with(UI) {
        // The card's height is screenWidth times 1.26 before toDp, so a width of 1000 gives 1260.
        // A tap anywhere on the card that no inner clickable handles goes to onCardClick.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((screenWidth * 1.26f).toDp())
                .noRippleClickable { listener.onCardClick() },
            contentAlignment = Alignment.TopStart
        ) {
            // The image box takes all the column's height except the 23.dp spacer at its bottom,
            // because of weight(1f).
            Column() {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    ImageView(
                        uiState.imageUri,
                        Modifier.fillMaxSize(),
                        scale = ContentScale.FillHeight,
                    )
                    // The gradient is 210.dp tall when the title fits on one line and 225.dp
                    // otherwise, giving a two-line title more dark backing.
                    Image(
                        painter = painterResource(id = R.drawable.featured_cat_feed_item_bottom_gradient),
                        null,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .height(210.dp.takeIf { uiState.isTitleSingleLine } ?: 225.dp)
                            .fillMaxWidth(),
                        alignment = Alignment.BottomCenter,
                        contentScale = ContentScale.FillWidth
                    )
                }
                // This spacer leaves a strip under the image, so the image and gradient stop 23.dp
                // above the card's bottom edge.
                Spacer(23.dp)
            }
            // The overlay fades in only once contentLoaded is true and fades out if it turns
            // false. Until then the card shows only the image and gradient.
            AnimatedVisibility(
                uiState.contentLoaded,
                Modifier
                    .padding(bottom = 15.dp)
                    .fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut(),
                label = ""
            ) {
                Box(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .padding(bottom = 2.dp)
                            .align(Alignment.BottomCenter),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        TextView(
                            uiState.featuredBannerText,
                            style = AppTextStyle.body9,
                            color = AppColor.foreground1,
                            modifier = Modifier.offset(y = 8.dp)
                        )
                        // name
                        Spacer(8.dp)
                        // The lambda is remembered per uiState object, so onSizeChanged gets the
                        // same instance across recompositions. Each time the title is measured, it
                        // stores the title's height, converted with toDp, in the state.
                        val onSize = remember(uiState) {
                            { size: IntSize -> uiState.titleTextViewHeight = size.height.toDp() }
                        }
                        // The title is inset 55.dp on each side and capped at two lines. Its
                        // measured height feeds the onSize callback above.
                        TextView(
                            uiState.expName,
                            Modifier
                                .offset(y = 8.dp)
                                .padding(horizontal = 55.dp)
                                .onSizeChanged(onSize),
                            style = AppTextStyle.h6,
                            color = AppColor.foreground1,
                            true,
                            align = TextAlign.Center,
                            maxLines = 2,
                        )
                        // tags
                        Row(
                            Modifier.height(
                                44.dp
                            )
                        ) {
                            // Each tag is a 44.dp-high box, and tapping it passes that tag's text
                            // to onTagClick.
                            uiState.tagsArray.forEachIndexed { index, it ->
                                Box(
                                    Modifier
                                        .height(44.dp)
                                        .noRippleClickable { uiState.listener.onTagClick(it) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    TextView(
                                        text = it,
                                        style = AppTextStyle.subtitle1,
                                        color = AppColor.midtone1
                                    )
                                }
                                // Dividers are drawn only between tags, so three tags get two
                                // dots. A single tag gets none, and an empty array draws nothing
                                // in this row.
                                if (index != uiState.tagsArray.lastIndex) {
                                    // divider
                                    Box(
                                        Modifier
                                            .padding(horizontal = 6.dp)
                                            .clip(CircleShape)
                                            .background(AppColor.midtone1)
                                            .size(2.dp)
                                            .align(Alignment.CenterVertically)
                                    )
                                }
                            }
                        }
                        // buttons
                        Row(
                            Modifier.align(Alignment.CenterHorizontally)
                        ) {
                            // Remembered per listener object, so the button keeps a stable action
                            // while the listener does not change.
                            val onStartExperienceClick =
                                remember(listener) { listener::onStartExperienceClick }
                            UI.Button.IconButton(
                                Modifier.wrapContentWidth(),
                                text = "CategoryFeedFeaturedCardStartButton".localized,
                                action = onStartExperienceClick,
                                iconRes = R.drawable.featured_cat_feed_item_btn_play,
                                background = AppColor.accent1,
                                height = 34.dp,
                                values = PaddingValues(horizontal = 15.dp),
                                foreground = AppColor.background3,
                                style = AppTextStyle.button7
                            )
                            // This sets a 9.dp gap between the start and bookmark buttons.
                            Spacer(9.dp)
                            val onBookmarkBtnClick =
                                remember(listener) { listener::onBookmarkBtnClick }
                            // The bookmark button's label and icon both switch on experienceSaved.
                            // Its action goes to the listener, and the saved state is read back
                            // from uiState on the next composition.
                            UI.Button.IconButton(
                                Modifier.wrapContentWidth(),
                                text = if (uiState.experienceSaved) {
                                    "CategoryFeedFeaturedCardSavedButton".localized
                                } else {
                                    "CategoryFeedFeaturedCardLaterButton".localized
                                },
                                action = onBookmarkBtnClick,
                                iconRes = if (uiState.experienceSaved) {
                                    // This icon is shown when experienceSaved is true.
                                    R.drawable.featured_cat_feed_item_btn_bookmark_selected
                                } else {
                                    // This icon is shown when experienceSaved is false, alongside
                                    // the later label.
                                    R.drawable.featured_cat_feed_item_btn_bookmark
                                },
                                background = AppColor.accent2,
                                height = 34.dp,
                                values = PaddingValues(horizontal = 15.dp),
                                foreground = AppColor.background3,
                                style = AppTextStyle.button7
                            )
                        }
                    }
                }
            }
        }
    }
}
