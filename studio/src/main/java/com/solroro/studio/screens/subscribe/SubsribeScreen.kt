/*
 * Renders the subscription paywall in Compose from one SubscribeUIState, obtained through
 * getSubscribeUIState(). Every user action goes to that state's listener. SubscribeScreen stacks
 * several layers inside BaseScreen: a background image, a scrolling content column, a top strip, a
 * bottom gradient, and then either a terms link or the subscribe button. SubscribeScreenContent
 * measures the title gradient to work out where the content starts and reports that offset upward,
 * so the screen can show the strip once the scroll passes it. PlansCarousel draws one PlanView per
 * package, and each PlanView measures its own text column to size its background and selection
 * border.
 */
package com.solroro.studio.screens.subscribe

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.screens.subscribe.components.SubscribeScreenBgImage
import com.solroro.studio.ui.AnimatedContainer
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.BasicRoundedButton
import com.solroro.studio.ui.TextButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx

/**
 * Builds the full subscribe screen. Children of the BaseScreen body are drawn in declaration
 * order, so each later layer covers the earlier ones, and the error overlay is drawn last.
 */
@Composable
fun SubscribeScreen() {
    val state = getSubscribeUIState()
    // Pixel offset of the first content element, written by SubscribeScreenContent through its
    // callback. It stays 0 until the title gradient has been measured.
    var subscribeScreenOffset by remember { mutableStateOf(0f) }

    ScreenLifecycleAnalyticsEvents(onScreenVisible = state.listener::onScreenVisible)
    // The loading dim is shown only while showLoading is set and the content is not locked. While
    // locked, the screen stays blank rather than dimmed.
    BaseScreen(
        config = state.toolbarConfig,
        backgroundColor = AppColor.background3,
        loadingState = if (state.showLoading && !state.lockContent)
            LoadingState.VisibleDimming(Color.Black.copy(alpha = 0.4f)) else LoadingState.Hidden,
        applyWindowInsets = false,
    ) {
        // A locked screen replaces every layer below with an empty full-size box, so neither the
        // background, the plans nor the buttons are composed.
        if (state.lockContent) {
            Box(modifier = Modifier.fillMaxSize())
        } else {
            SubscribeScreenBgImage(
                imageLoaded = state.listener::bgImageLoaded,
                onHeightChanged = state.listener::bgImageHeightChanged,
                modifier = Modifier.alpha(state.backgroundImageAlpha)
            )

            // On entry, content slides up from 100dp below its final place while fading in. Both
            // animations last 660ms after a 200ms delay, so they run together. Exit is a plain
            // fade.
            AnimatedVisibility(
                state.readyToDisplayContent,
                enter = slideInVertically(
                    tween(
                        660,
                        200,
                        CubicBezierEasing(0.14f, 1.0f, 0.34f, 1.0f)
                    ),
                    { 100.dp.toIntPx() }) + fadeIn(
                    tween(
                        660,
                        200
                    )
                ),
                exit = fadeOut(),
            ) {
                SubscribeScreenContent(
                    uiState = state,
                    onFirstElementPositionCalculated = { offset ->
                        subscribeScreenOffset = offset
                    }
                )
            }

            // The strip appears once the scroll passes the content offset less the status bar and
            // toolbar heights. For example, with an offset of 900px, a 72px status bar and a 168px
            // toolbar, it shows after 660px of scroll. While the offset is still 0 the threshold
            // is negative, so the strip shows as soon as content is ready.
            AnimatedVisibility(
                (state.scrollState.value > (subscribeScreenOffset - UI.statusBarHeight.toPx() - toolbarHeight.toPx())) && state.readyToDisplayContent,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Box(
                    modifier = Modifier
                        .height(41.dp)
                        .fillMaxWidth()
                        .background(AppColor.background3.copy(alpha = 0.95f))
                ) {

                }
            }

            // Declared after the content and strip, so the gradient is drawn over the scrolled
            // content at the bottom edge.
            Image(
                painterResource(R.drawable.subscribe_screen_bottom_gradient),
                null,
                modifier = Modifier
                    .alpha(0.8f)
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                contentScale = ContentScale.FillWidth
            )

            // The terms link is shown only while the subscribe button is hidden, so the two never
            // appear together. Its box is the navigation bar height plus 35dp tall, and the link
            // is pinned to the box top, which places it just above the bar inset.
            AnimatedVisibility(
                visible = !state.showSubscribeButton,
                modifier = Modifier
                    .fillMaxWidth()
                    .height((UI.navBarHeight + 35.dp))
                    .align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                UI.Button.TextButton(
                    Modifier
                        .size(150.dp, 35.dp)
                        .align(Alignment.TopCenter),
                    "SubscribeTermsButton".getLocalized(),
                    AppTextStyle.button8,
                    AppColor.midtone3,
                    false,
                    state.listener::onTermsClick
                )
            }

            // Both the slide and the fade use the same spec, so they finish together. The 18dp gap
            // is added on top of the navigation bar height, which keeps the button clear of the
            // system bar.
            UI.Button.AnimatedContainer(
                visible = state.showSubscribeButton,
                modifier = Modifier.align(Alignment.BottomCenter),
                slideAnimationSpec = NavigationTransition.subscribeButtonAppearAnimationSpec(),
                fadeAnimationSpec = NavigationTransition.subscribeButtonAppearAnimationSpec(),
                alwaysSlideIn = true,
                withSlideOut = true,
                bottomSpace = 18.dp + UI.navBarHeight,
            ) {
                // A non-empty trialPeriod is inserted into the "yes" string. An empty one falls
                // back to the plain subscribe-now label.
                UI.Button.BasicRoundedButton(
                    text = if (state.trialPeriod != "") "SubscribeYesButton".localized(state.trialPeriod).toString() else "SubscribeNowButton".getLocalized(),
                    foreground = AppColor.accent2,
                    background = AppColor.background3,
                    values = PaddingValues(horizontal = 40.dp),
                    style = AppTextStyle.button1,
                    modifier = Modifier.fillMaxWidth(),
                    action = state.listener::onSubscribeBtnClick
                )
            }

            // Declared last, so this opaque black box covers every other layer while the error
            // overlay flag is set.
            if (state.showErrorOverlay) Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            )
        }
    }

    // Back handling is turned off while the dialog is visible, which leaves the back press to the
    // dialog instead of the screen listener.
    BackHandler(
        enabled = !state.dialogBoxSvc.uiState.visible.value,
        onBack = { state.listener.onBackPress() })
}

/**
 * Lays out the scrolling body. The title gradient's measured height sets where the column starts,
 * and that start is reported upward in pixels.
 */
@Composable
fun SubscribeScreenContent(
    uiState: SubscribeUIState,
    onFirstElementPositionCalculated: (Float) -> Unit
) {
    // Both paddings start at 0dp and are set on the first size callback, so the column is first
    // laid out at the top and then moves down on recomposition.
    var titleTopPadding by remember { mutableStateOf(0.dp) }
    var contentPadding by remember { mutableStateOf(0.dp) }
    val screenWidth = UI.screenWidth

    // Uses the scrollState held in uiState, which SubscribeScreen also reads to decide whether to
    // show the top strip.
    Box(modifier = Modifier.verticalScroll(uiState.scrollState)) {
        // Matches the background image height, converted from pixels, so the gradient is centred
        // over that image.
        Box(
            modifier = Modifier.height(uiState.backgroundImageHeight.toDp()),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painterResource(R.drawable.subscribe_screen_title_gradient),
                null,
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        titleTopPadding = ((uiState.backgroundImageHeight - size.height) / 2).toDp() - 10.dp
                        // Adds a gap that scales with screen width at 110/375 of it, so a
                        // 375dp-wide screen adds exactly 110dp.
                        contentPadding = titleTopPadding + screenWidth.toDp() * 110f / 375f
                        // Converted back to pixels because the caller compares it with
                        // scrollState.value, which is in pixels.
                        onFirstElementPositionCalculated(contentPadding.toPx())
                    },
                contentScale = ContentScale.FillWidth
            )
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(top = contentPadding)
        ) {
            // Redeeming a promo code switches the title to its redeemed key and the accent colour.
            val subscribeScreenTitle = if(uiState.promoCodeRedeemed)
                "SubscribeScreenCodeRedeemedTitle" else "SubscribeScreenTitle"
            val subscribeScreenTitleColor = if(uiState.promoCodeRedeemed)
                AppColor.accent1 else AppColor.foreground1

            // There are three cases. If no code is redeemed, the subtitle is filled with the
            // "free" string. If a code is redeemed and trialPeriod is non-empty, it is filled with
            // the trial period. If a code is redeemed with no trial, the ineligible text is used.
            val subscribeScreenSubtitle =
                if(!uiState.promoCodeRedeemed) {
                    "SubscribeScreenSubTitle".localized("SubscribeScreenFree".getLocalized()).toString()
                }else{
                    if(uiState.trialPeriod != "")
                        "SubscribeScreenSubTitle".localized(uiState.trialPeriod).toString()
                    else
                        "SubscribeScreenSubTitleIneligible".getLocalized()
                }

            Image(
                painterResource(R.drawable.subscribe_screen_crown),
                null,
                modifier = Modifier.align(
                    Alignment.CenterHorizontally
                )
            )
            UI.Spacer(10.dp)
            UI.TextView(
                text = subscribeScreenTitle.getLocalized(),
                color = subscribeScreenTitleColor,
                style = AppTextStyle.h1,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            UI.Spacer(5.dp)
            UI.TextView(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(horizontal = 20.dp),
                text = subscribeScreenSubtitle,
                color = AppColor.midtone1,
                style = AppTextStyle.body3,
                align = TextAlign.Center
            )
            Spacer(Modifier.height(30.dp))
            PlansCarousel(uiState, Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Lists the purchase options under a heading. Before a code is redeemed, it first offers the
 * redeem button.
 */
@Composable
fun PlansCarousel(uiState: SubscribeUIState, modifier: Modifier) {
    Column(
        modifier
            .background(AppColor.background3)
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The redeem button and its 32dp gap appear only while no code is redeemed, and the button
        // sends its click to listener.redeem.
        if (!uiState.promoCodeRedeemed) {
            UI.Spacer(2.dp)
            UI.Button.BasicRoundedButton(
                text = "SubscribeConnectArtSetButton".getLocalized(),
                foreground = AppColor.accent2,
                background = AppColor.background3,
                values = PaddingValues(horizontal = 50.dp),
                style = AppTextStyle.button1,
                modifier = Modifier.fillMaxWidth(),
                action = uiState.listener::redeem
            )
            UI.Spacer(32.dp)
        }
        val subtitle =
            if (!uiState.promoCodeRedeemed) "SubscribeJoinWithoutArtSet" else "SubscribeScreenChooseYourPlan"
        UI.TextView(
            subtitle.getLocalized(),
            color = AppColor.foreground1,
            style = AppTextStyle.body17
        )
        UI.Spacer(12.dp)
        // A package is marked selected only when its index equals selectedPackageNumber. An index
        // outside the list leaves every plan unselected. The click passes the index, not the
        // package.
        uiState.packages.forEachIndexed { index, info ->
            val selected = index == uiState.selectedPackageNumber
            PlanView(
                uiState,
                info,
                selected,
                { uiState.listener.onPlanClick(index) },
                uiState.listener::onStandInfoClick,
            )

            UI.Spacer(20.dp)
        }

        UI.Spacer((30 + 32).dp)
    }
}

/**
 * Draws one plan card. The background image and the selection border take their height from the
 * measured text column, which is drawn last and therefore sits on top of both.
 */
@Composable
fun PlanView(
    uiState: SubscribeUIState,
    info: OfferingPackageInfo,
    selected: Boolean,
    onClick: () -> Unit,
    onInfoClick: () -> Unit
) {
    // Starts at 0dp, so the image and border have no height until the column reports its size on
    // the first layout pass.
    var planViewHeight by remember { mutableStateOf(0.dp) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(10.dp))
            .noRippleClickable(onClick)
    ) {
        Image(
            painterResource(R.drawable.subscribe_plan_background),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(planViewHeight),
            contentScale = ContentScale.FillWidth
        )

        // The stand artwork and its info button appear only when no code is redeemed and a trial
        // period exists. The same condition adds the matching text lines at the end of the column.
        if (!uiState.promoCodeRedeemed && uiState.trialPeriod != "") {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 15.dp)
            ) {
                Image(
                    painterResource(R.drawable.subscribe_item_stand),
                    contentDescription = null,
                    modifier = Modifier.padding(top = 29.dp, end = 16.dp)
                )

                // A 58dp box around the small info icon enlarges its tap area. Its own click
                // handler fires onInfoClick in place of the card's plan selection.
                Box(
                    Modifier
                        .size(58.dp)
                        .align(Alignment.TopEnd)
                        .noRippleClickable(onInfoClick),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painterResource(R.drawable.subscription_plan_stand_info),
                        contentDescription = null
                    )
                }
            }
        }

        // The accent border covers the measured card height and fades in and out as the selection
        // changes.
        AnimatedVisibility(visible = selected, enter = fadeIn(), exit = fadeOut()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(planViewHeight)
                    .border(1.dp, AppColor.accent2, RoundedCornerShape(10.dp))
            )
        }

        Column(
            Modifier
                .padding(start = 18.dp)
                .onSizeChanged { planViewHeight = it.height.toDp() }
        ) {
            // With a discount, the top gap is 26dp, then the text, then 4dp. Without one it is
            // 23dp.
            if (info.discount != null) {
                UI.Spacer(26.dp)
                UI.TextView(
                    info.discount,
                    color = AppColor.accent1,
                    style = AppTextStyle.body16
                )
                UI.Spacer(4.dp)
            } else {
                UI.Spacer(23.dp)
            }
            // Bottom alignment sets the smaller period text on the same baseline area as the
            // larger price. The extra 2dp of bottom padding lifts the period slightly.
            Row(verticalAlignment = Alignment.Bottom) {
                UI.TextView(
                    info.price,
                    color = AppColor.accent5,
                    style = AppTextStyle.h6
                )
                UI.Spacer(5.dp)
                UI.TextView(
                    info.pricePeriod,
                    color = AppColor.accent5,
                    style = AppTextStyle.body10,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
            }
            UI.Spacer(3.dp)
            UI.TextView(
                info.subtitle,
                color = AppColor.midtone1,
                style = AppTextStyle.body11,
                modifier = Modifier.alpha(0.85f)
            )
            UI.Spacer(28.dp)
            UI.TextView(
                "SubscribePlanUnlockAllContent".getLocalized(),
                color = AppColor.foreground1,
                style = AppTextStyle.body14
            )


            // When the stand offer applies, the extra lines and the free-shipping badge are
            // followed by 27dp. Otherwise the card ends with 21dp.
            if (!uiState.promoCodeRedeemed && uiState.trialPeriod != "") {
                UI.Spacer(4.dp)
                UI.TextView(
                    "SubscribePlanGetAStand".getLocalized(),
                    color = AppColor.foreground1,
                    style = AppTextStyle.body14
                )
                UI.Spacer(9.dp)
                Box(
                    Modifier
                        .background(AppColor.accent1)
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    UI.TextView(
                        "SubscribePlanFreeShipping".getLocalized(),
                        color = AppColor.background1,
                        style = AppTextStyle.body15
                    )
                }
                UI.Spacer(27.dp)
            } else {
                UI.Spacer(21.dp)
            }
        }
    }
}
