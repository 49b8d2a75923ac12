/*
 * Draws one horizontal strip of a category feed with Jetpack Compose. CatFeedStrip makes a
 * CatFeedStripViewModel for its call site, reads its uiState and picks one of three layouts: a
 * single live experience card, placeholder cards while the item list is empty, or a header over a
 * LazyRow of StripItemView or StripItemLiveView cards. Card height is derived from the current
 * window width, so strips scale with the screen. Each live card runs its own ticking coroutine
 * that refreshes its countdown text and live banner, and the strip forwards a card's finish to the
 * view model's singleLiveFinished.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

import kotlinx.coroutines.cancel
import androidx.lifecycle.viewModelScope
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.window.layout.WindowMetricsCalculator
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.LiveExperienceFeedItem
import com.solroro.studio.components.LiveExperienceHelperUIState
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.StripItemDomainModel
import com.solroro.studio.theme.localColors
import com.solroro.studio.theme.localTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.getDurationString
import com.solroro.studio.utils.compose.getPublishDateDayOfWeek
import com.solroro.studio.utils.compose.getPublishDateString
import com.solroro.studio.utils.compose.getPublishDateTimeString
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.facebook.drawee.backends.pipeline.Fresco
import com.skydoves.landscapist.fresco.websupport.FrescoWebImage
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Renders the strip for feedItem. Card taps go to onItemClick with the card's navigate model, and
 * header taps go to onMoreClick with the strip name. highlighted is passed on to each card.
 */
@Composable
fun CatFeedStrip(
    onItemClick: (CatFeedItemNavigateModel) -> Unit,
    onMoreClick: (String) -> Unit,
    highlighted: Boolean,
    feedItem: CatFeedItemDomainModel
) {
    // The view model is constructed here and held by remember with no key, so it lives while this
    // call stays in composition and is not rebuilt when a different feedItem is passed.
    val viewModel = remember { CatFeedStripViewModel(feedItem) }
    // Because the view model is created here rather than taken from a store, the strip cancels its
    // scope itself when it leaves composition, which stops any coroutines launched in it.
    DisposableEffect(Unit) {
        onDispose { viewModel.viewModelScope.cancel() }
    }

    val uiState = viewModel.uiState

    // Live strips get 14dp under the header and others 10dp; the same padding wraps both the
    // single live card and the normal list.
    val titleBottomPadding = PaddingValues(bottom = if (uiState.isLiveFeed) 14.dp else 10.dp)
    val itemSpacing = 16.dp
    val collectionPadding = PaddingValues(horizontal = itemSpacing)
    // Both sizes stay 0.dp when no activity can be found from the context; they are recomputed on
    // every recomposition, before the initialization check.
    var singleLiveStripItemSize: Dp = 0.dp
    var singleLiveStripLiveItemSize: Dp = 0.dp

    val context = LocalContext.current
    val activity = context.findActivity()
    activity?.let { activity ->
        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity)
        // Card height is a fraction of the window width in pixels: on a 1080 px wide window this
        // gives 1080 / 2.5 = 432 px and 1080 / 2.76 ≈ 391.3, rounded to 391 px, each then
        // converted to dp by toDp.
        singleLiveStripItemSize = (metrics.bounds.width() / 2.5).roundToInt().toDp()
        singleLiveStripLiveItemSize = (metrics.bounds.width() / 2.76).roundToInt().toDp()
    }

    // Nothing is drawn until the view model reports it is initialized, although the sizes above
    // are already computed.
    if (!uiState.isInitialized) return

    Column {
        // A single experience to show takes priority over the item list and replaces it entirely.
        if (uiState.singleExperienceToShow != null) {
            uiState.singleExperienceToShow?.let { exp ->
                Column(modifier = Modifier.padding(titleBottomPadding)) {
                    // Whole seconds from now until the publish date; the value is zero or negative
                    // once the start has passed.
                    val secondsToStart = Duration.between(ZonedDateTime.now(), exp.publishDate).toMillis() / 1000
                    // Example: a start 90 minutes away gives 5400 s, above 3600, so the Today
                    // title; 20 minutes away gives 1200 s and Soon; at or after the start the
                    // value is zero or less and Now is used.
                    val cardTitle = if (secondsToStart > 3600) {
                        "ExperienceLiveCardToday".getLocalized()
                    } else if (secondsToStart > 0) {
                        "ExperienceLiveCardSoon".getLocalized()
                    } else {
                        "ExperienceLiveCardNow".getLocalized()
                    }

                    // The More button appears only for ExperiencesList and Feed strips, while the
                    // title itself is clickable in every case.
                    StripHeader(
                        cardTitle,
                        feedItem.type == CatFeedItemDomainModel.ItemType.ExperiencesList || feedItem.type == CatFeedItemDomainModel.ItemType.Feed,
                        { onMoreClick(uiState.stripName) })

                    Spacer(Modifier.height(6.dp))

                    // Finish events from this card go straight to the view model's
                    // singleLiveFinished, the same hook the live list cards use.
                    LiveExperienceFeedItem(
                        exp.publishDate,
                        exp.posterUri,
                        exp.instructorAvatar,
                        exp.isPaid,
                        highlighted,
                        exp.name ?: "",
                        exp.isLive,
                        { onItemClick(exp.itemToNavigate) },
                        viewModel::singleLiveFinished,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
        } else {
            // The content switches on whether items is empty, cross-fading between placeholder and
            // list except in a single live feed, where the switch has no transition.
            AnimatedContent(
                targetState = uiState.items.isEmpty(),
                transitionSpec = {
                    if (uiState.isSingleLiveFeed) EnterTransition.None togetherWith ExitTransition.None
                    else fadeIn() togetherWith fadeOut()
                },
                label = ""
            ) { isEmpty ->
                if (isEmpty) {
                    // An empty single live feed draws nothing here, so only the bottom spacer
                    // remains.
                    if (!uiState.isSingleLiveFeed) {
                        // ExperiencesList strips get vertical padding and subtitle space in their
                        // placeholders, and live strips get placeholders with a 1.38 aspect ratio
                        // instead of 0.8.
                        PlaceHolderView(
                            feedItem.type == CatFeedItemDomainModel.ItemType.ExperiencesList,
                            singleLiveStripItemSize,
                            uiState.isLiveFeed
                        )
                    }
                } else {
                    Column(modifier = Modifier.padding(titleBottomPadding)) {
                        StripHeader(
                            uiState.stripName,
                            feedItem.type == CatFeedItemDomainModel.ItemType.ExperiencesList || feedItem.type == CatFeedItemDomainModel.ItemType.Feed,
                            { onMoreClick(uiState.stripName) })

                        // Live strips add 6dp between header and cards, the same gap the single
                        // live card uses.
                        if (uiState.isLiveFeed) Spacer(Modifier.height(6.dp))
                        // Cards sit 8dp apart (half of itemSpacing) with 16dp before the first and
                        // after the last; the scroll position is kept in uiState.listState, not in
                        // this composition.
                        LazyRow(
                            state = uiState.listState,
                            contentPadding = collectionPadding,
                            horizontalArrangement = Arrangement.spacedBy(itemSpacing / 2)
                        ) {
                            val items = uiState.items

                            // Keys join name, publish date and thumbnail; LazyRow rejects
                            // duplicate keys, so two items equal in all three would throw.
                            items(
                                items,
                                key = { it.name + it.publishDate + it.thumbnailUri }) { item ->
                                if (uiState.isLiveFeed) {
                                    // The live card's aspect ratio is the ratio of the two
                                    // window-derived sizes, so at height singleLiveStripItemSize
                                    // its width becomes singleLiveStripLiveItemSize: in the 1080
                                    // px example, 391 / 432 ≈ 0.905 and the width is about 391 px.
                                    val singleLiveItemSize =
                                        (singleLiveStripLiveItemSize.value / singleLiveStripItemSize.value)

                                    StripItemLiveView(
                                        item,
                                        onItemClick,
                                        item.thumbnailUri,
                                        item.name,
                                        item.isPaid,
                                        highlighted,
                                        singleLiveStripItemSize,
                                        singleLiveItemSize,
                                        item.publishDate
                                    ) {
                                        // The finished item the card passes back is ignored; the
                                        // view model is only told that a live item ended.
                                        viewModel.singleLiveFinished()
                                    }
                                } else {
                                    // Regular cards use height singleLiveStripItemSize and a 0.8
                                    // ratio, so the 432 px example gives cards about 346 px wide.
                                    StripItemView(
                                        { onItemClick(item.itemToNavigate) },
                                        item.thumbnailUri,
                                        item.name,
                                        item.isPaid,
                                        highlighted,
                                        singleLiveStripItemSize,
                                        0.8f
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The 16dp bottom gap is drawn in every case, including an empty single live feed.
        UI.Spacer(this, 16.dp)
    }
}

/**
 * Header row with a title that takes all free width and, when showMore is set, a pill-shaped More
 * label at the end; tapping either one calls onMoreClick, with no ripple.
 */
@Composable
fun StripHeader(stripName: String, showMore: Boolean, onMoreClick: () -> Unit) {
    // IntrinsicSize.Max makes the row as tall as its tallest child, which lets fillMaxHeight on
    // the More box match the title's height and keep its label vertically centered.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Max)
            .padding(top = 2.dp)
    ) {
        Spacer(Modifier.width(20.dp))

        Text(
            stripName,
            Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 11.dp)
                .noRippleClickable {
                    onMoreClick()
                }
                .weight(1f),
            color = AppColor.foreground1,
            style = AppTextStyle.h7.composeStyle
        )

        if (showMore) {
            Box(modifier = Modifier
                .fillMaxHeight()
                .noRippleClickable {
                    onMoreClick()
                }) {
                // Modifier order matters: the 12dp side padding comes before the background, so it
                // lies outside the pill but inside the clickable box and widens the tap area,
                // while the later padding sits inside the pill.
                Text(
                    "StripMore".getLocalized(),
                    Modifier
                        .padding(start = 12.dp, end = 12.dp)
                        .align(Alignment.Center)
                        .background(
                            localColors.current.stripMoreBtnBackground,
                            RoundedCornerShape(CornerSize(16.dp))
                        )
                        .border(
                            0.5.dp,
                            localColors.current.stripMoreBtnBorder,
                            RoundedCornerShape(CornerSize(16.dp))
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = localColors.current.stripMoreBtnText,
                    style = localTypography.current.poppinsRegular_11_spacing_55_lineHeight_14.composeStyle
                )
            }
        }
    }
}

/**
 * Placeholder strip: a blank title line and three image-less cards in a horizontally scrollable
 * row. topPadding adds 14dp above and below and gives each card an empty subtitle so it keeps the
 * two-line text height; isWide switches the card ratio from 0.8 to 1.38.
 */
@Composable
fun PlaceHolderView(
    topPadding: Boolean,
    itemHeight: Dp,
    isWide: Boolean
) {
    Column(modifier = Modifier.padding(vertical = if (topPadding) 14.dp else 0.dp)) {
        // The empty text still takes one line at the title style's height, reserving the header's
        // space.
        Text(
            "",
            Modifier.padding(start = 20.dp),
            color = localColors.current.stripName,
            style = localTypography.current.openSansSemiBold_13_spacing_26_lineHeight_18.composeStyle
        )
        Spacer(Modifier.height(9.dp))
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Exactly three cards are drawn, each with a no-op click and no image.
            for (i in 0..2) {
                StripItemView(
                    {},
                    null,
                    if (topPadding) "" else null,
                    false,
                    false,
                    itemHeight,
                    if (isWide) 1.38f else 0.8f
                )
            }
        }
    }
}

/**
 * Plain strip card: an image of height itemHeight and width itemHeight × aspectRatio with 10dp
 * rounded corners, an optional crown and an optional two-line subtitle; tapping anywhere on it
 * runs action without a ripple.
 */
@Composable
fun StripItemView(
    action: () -> Unit,
    imageUri: Uri?,
    subtitle: String?,
    isPaid: Boolean,
    isFeatured: Boolean,
    itemHeight: Dp,
    aspectRatio: Float
) {
    // IntrinsicSize.Min ties the column width to the image, so a long subtitle wraps inside the
    // card instead of widening it.
    Column(modifier = Modifier
        .width(IntrinsicSize.Min)
        .noRippleClickable {
            action()
        }) {
        Box() {
            ImageView(
                uri = imageUri,
                Modifier
                    .height(itemHeight)
                    .aspectRatio(aspectRatio)
                    .clip(RoundedCornerShape(10.dp))
            ) {
                // The crown needs both a paid item and a featured strip.
                if (isPaid && isFeatured) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_crown),
                        contentDescription = null,
                        Modifier
                            .padding(start = 10.dp, top = 10.dp)
                            .width(22.dp)
                            .height(18.dp)
                    )
                }
            }
        }
        // A null subtitle leaves out both spacer and text, while an empty one keeps the fixed 32dp
        // text area, so cards stay the same height.
        subtitle?.let {
            Spacer(Modifier.height(5.dp))
            UI.TextView(
                subtitle,
                Modifier
                    .padding(horizontal = 6.dp)
                    .height(16.dp * 2),
                AppTextStyle.subtitle1.copy(fontSize = 16.sp),
                AppColor.midtone1,
                maxLines = 2
            )
        }
    }
}

/**
 * Live strip card with a live banner, the publish day, date and time, the title, and a status line
 * counting toward or past the start. Its timer state is remembered per card; when publishTime is
 * null there is no date row and no timer, the status text stays empty and the static banner shows.
 */
@Composable
fun StripItemLiveView(
    item: StripItemDomainModel,
    action: (CatFeedItemNavigateModel) -> Unit,
    imageUri: Uri?,
    subtitle: String?,
    isPaid: Boolean,
    isFeatured: Boolean,
    itemHeight: Dp,
    aspectRatio: Float,
    publishTime: ZonedDateTime?,
    finishedCallback: (StripItemDomainModel) -> Unit
) {
    // Supplies finishedTreshold, compared below with elapsed milliseconds since the start to
    // decide when the card counts as finished.
    val uiState = remember { LiveExperienceHelperUIState() }
    val timePadding = PaddingValues(horizontal = 7.dp)
    // Becomes true once the start time has passed; it selects the animated banner and the accent
    // color of the status line.
    val showAnimatedBannerLive = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("") }
    // Set once the finish callback has fired, which removes the timer block below from
    // composition.
    val isFinished = remember { mutableStateOf(false) }

    Column(modifier = Modifier
        .width(IntrinsicSize.Min)
        .noRippleClickable {
            action(item.itemToNavigate)
        }) {
        Box {
            ImageView(
                uri = imageUri,
                Modifier
                    .height(itemHeight)
                    .aspectRatio(aspectRatio)
                    .clip(RoundedCornerShape(10.dp))
            ) {
                if (isPaid && isFeatured) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_crown),
                        contentDescription = null,
                        Modifier
                            .padding(start = 10.dp, top = 10.dp)
                            .width(22.dp)
                            .height(18.dp)
                    )
                }
                // After the start an animated WebP from the app assets plays at the bottom-left;
                // before it a static banner drawable is shown in the same place.
                if (showAnimatedBannerLive.value) {
                    FrescoWebImage(
                        {
                            Fresco.newDraweeControllerBuilder()
                                .setUri("asset:///live_strip_live_now.webp")
                                .setAutoPlayAnimations(true)
                        },
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 10.dp, bottom = 10.dp)
                            .width(78.dp)
                            .height(19.dp)
                    )

                } else {
                    Image(
                        painter = painterResource(id = R.drawable.exp_feed_strip_item_banner_live),
                        contentDescription = null,
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 10.dp, bottom = 10.dp)
                    )
                }
            }
        }
        // Day of week, date and time come from separate formatting helpers and sit in one row 3dp
        // apart.
        publishTime?.let {
            Spacer(Modifier.height(9.dp))
            Row(modifier = Modifier.padding(timePadding)) {
                UI.TextView(
                    it.getPublishDateDayOfWeek(),
                    style = AppTextStyle.button7,
                    color = AppColor.foreground1
                )
                Spacer(Modifier.width(3.dp))
                UI.TextView(
                    it.getPublishDateString(),
                    style = AppTextStyle.button7,
                    color = AppColor.foreground1
                )
                Spacer(Modifier.width(3.dp))
                UI.TextView(
                    it.getPublishDateTimeString(),
                    style = AppTextStyle.button7,
                    color = AppColor.foreground1
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        UI.TextView(
            subtitle ?: "",
            Modifier.padding(timePadding),
            AppTextStyle.body8.copy(fontSize = 19.sp),
            AppColor.midtone5,
            maxLines = 2
        )

        // These two assignments run on every recomposition while the card is not finished, so the
        // banner and status text are already set on the first frame, before the timer's first
        // tick.
        if (publishTime != null && !isFinished.value) {
            showAnimatedBannerLive.value = publishTime.isBefore(ZonedDateTime.now())
            statusText.value = publishTime.getDurationString()

            // Refreshes every second while live or within a day of the start, otherwise every minute
            LaunchedEffect(Unit) {
                // The effect is keyed on Unit, so this loop starts once when the block enters
                // composition and ends only when the block leaves it, either because isFinished
                // turned true or because the card was disposed.
                while (true) {
                    // Elapsed time since the start: negative before it, positive after it.
                    val duration = Duration.between(publishTime, ZonedDateTime.now())

                    // Once elapsed time exceeds the threshold the item is reported through
                    // finishedCallback and marked finished.
                    if (duration.toMillis() > uiState.finishedTreshold) {
                        finishedCallback(item)
                        isFinished.value = true
                    }

                    if (!showAnimatedBannerLive.value) showAnimatedBannerLive.value =
                        publishTime.isBefore(ZonedDateTime.now())

                    // 24 × 3,600,000 ms is one day, and abs covers both sides: a start 23 hours
                    // ahead or 23 hours ago ticks every second, while one three days ahead ticks
                    // every minute.
                    val isWithinDayUpdate = abs(duration.toMillis()) < (24 * 3600000)

                    statusText.value = publishTime.getDurationString()

                    delay(if (showAnimatedBannerLive.value || isWithinDayUpdate) 1000 else 60000)
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        // The status line is accent1 before the start and turns accent2 once the animated live
        // banner is showing.
        UI.TextView(
            statusText.value ?: "",
            Modifier.padding(timePadding),
            style = AppTextStyle.button7,
            color = if (showAnimatedBannerLive.value) AppColor.accent2 else AppColor.accent1
        )
    }
}
