/*
 * Shows a three-step app rating prompt as Compose UI, driven entirely by a RateAppUIState.
 * RateAppView stacks a fading tap-blocking layer, three popup cards and a toolbar, each shown by a
 * visibility flag read from that state. It sends every button, toolbar and system back action to a
 * method on the state, which decides which flags turn on next. PopupContainerView slides one card
 * in or out according to the state's AnimationDirection, PopupViewContent lays out the card, and
 * PopupViewButton runs a button's action and then, if asked, the cancel callback.
 */
package com.solroro.studio.components.rateApp

import android.text.Spanned
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.BasicRoundedButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.localized

@Composable
fun RateAppView(uiState: RateAppUIState) {
    // 차단 레이어
    AnimatedVisibility(
        visible = uiState.backgroundVisible,
        enter = fadeIn(tween(300)),
        exit = fadeOut(tween(300))
    ) {
        // The empty click handler swallows taps, so controls underneath cannot be reached while
        // backgroundVisible is true; it fades with the same 300 ms timing as the toolbar.
        Spacer(Modifier.fillMaxSize().noRippleClickable {})
    }

    // 스크린 1
    PopupContainerView(
        visible = uiState.screen1visible,
        animationDirection = uiState.animationDirection,
        backgroundRes = R.drawable.rate_app_background_1,
        title = "RateUsTitle1".localized,
        body = "RateUsDescription1".localized(),
        buttons = listOf(
            PopupButtonModel(
                text = "RateUsPositiveButton1".localized,
                color = AppColor.accent1,
                buttonWidth = 104.dp,
                action = { uiState.showScreen2() }
            ),
            PopupButtonModel(
                text = "RateUsNegativeButton1".localized,
                color = AppColor.accent2,
                buttonWidth = 104.dp,
                action = { uiState.showScreen3() }
            )
        )
    )

    // 스크린 2
    PopupContainerView(
        visible = uiState.screen2visible,
        animationDirection = uiState.animationDirection,
        backgroundRes = R.drawable.rate_app_background_2,
        title = "RateUsTitle2".localized,
        body = "RateUsDescription2_Android".localized(),
        buttons = listOf(
            PopupButtonModel(
                text = "RateUsPositiveButton2_Android".localized,
                color = AppColor.accent1,
                buttonWidth = 120.dp,
                action = { uiState.closeAndMakeUserEligibleForReview() }
            )
        )
    )

    // 스크린 3
    PopupContainerView(
        visible = uiState.screen3visible,
        animationDirection = uiState.animationDirection,
        backgroundRes = R.drawable.rate_app_background_3,
        title = "RateUsTitle3".localized,
        body = "RateUsDescription3".localized(),
        buttons = listOf(
            PopupButtonModel(
                text = "RateUsPositiveButton3".localized,
                color = AppColor.accent1,
                buttonWidth = 104.dp,
                action = { uiState.closeAndShowIntercom() }
            ),
            PopupButtonModel(
                text = "RateUsNegativeButton3".localized,
                color = AppColor.accent2,
                buttonWidth = 104.dp,
                action = { uiState.closeWithSnackbarMessage() }
            )
        )
    )

    // 툴바
    AnimatedVisibility(
        visible = uiState.backgroundVisible,
        enter = fadeIn(tween(300)),
        exit = fadeOut(tween(300))
    ) {
        ToolbarView(
            ToolbarConfig(
                style = ToolbarConfig.Style.Light,
                startItem = when {
                    // Screen 1 is checked first, so it wins if several flags are true. Exit and
                    // back differ only in icon: both call onBackPress, and the state decides what
                    // back means on each screen. When no screen flag is set the toolbar has no
                    // start item.
                    uiState.screen1visible -> ToolbarItemConfig.exit(action = {
                        uiState.onBackPress()
                    })
                    uiState.screen2visible || uiState.screen3visible ->
                        ToolbarItemConfig.back(action = {
                            uiState.onBackPress()
                        })
                    else -> null
                }
            ),
            modifier = Modifier.statusBarsPadding()
        )
    }

    // Enabled only while backgroundVisible is true, so system back reaches onBackPress only while
    // the prompt is up; otherwise back goes to other handlers.
    BackHandler(uiState.backgroundVisible) {
        uiState.onBackPress()
    }
}

@Composable
fun PopupContainerView(
    visible: Boolean,
    animationDirection: AnimationDirection,
    @DrawableRes backgroundRes: Int,
    title: String,
    body: Spanned,
    buttons: List<PopupButtonModel>,
    onCancel: (() -> Unit)? = null,
) {
    // Direction picks the slide side. Forward enters at +full width, from the right, and exits at
    // -full, to the left; any other value mirrors this. Hide replaces the exit slide with a fade.
    // For example, going from screen 1 to screen 2 with Forward moves screen 1 out to the left
    // while screen 2 comes in from the right. Every card reads the same animationDirection, so
    // entering and leaving cards agree. The modifier's empty click handler swallows taps across
    // the full-size layer.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier
            .fillMaxSize()
            .noRippleClickable {},
        enter = slideInHorizontally(
            animationSpec = tween(
                durationMillis = 300,
                easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)
            )
        ) { full -> if (animationDirection == AnimationDirection.Forward) full else -full },
        exit = if (animationDirection == AnimationDirection.Hide)
            fadeOut(tween(300)) else
            slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = 300,
                    easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)
                )
            ) { full -> if (animationDirection == AnimationDirection.Forward) -full else full }
    ) {
        // RateAppView never passes onCancel, so there it stays null and outside taps or autoClose
        // buttons cancel nothing.
        PopupViewContent(backgroundRes, title, body, buttons, onCancel)
    }
}

@Composable
fun PopupViewContent(
    @DrawableRes backgroundRes: Int,
    title: String,
    body: Spanned,
    buttons: List<PopupButtonModel>,
    onCancel: (() -> Unit)? = null,
) {
    // A tap anywhere on the full-screen box outside the card calls onCancel; when onCancel is null
    // the tap is still consumed but does nothing.
    Box(
        Modifier
            .fillMaxSize()
            .noRippleClickable {
                onCancel?.invoke()
            }
    ) {
        // IntrinsicSize.Min on both axes shrinks the card to the smallest intrinsic size of its
        // children. The background image therefore sets the card's size, and the 35 dp padding
        // keeps it away from the screen edges.
        Box(
            modifier = Modifier
                .height(IntrinsicSize.Min)
                .width(IntrinsicSize.Min)
                .padding(horizontal = 35.dp)
                .align(Alignment.Center),
        ) {
            // The image's own empty click handler consumes taps on the card, so they never reach
            // the outer box and never trigger onCancel.
            Image(
                painter = painterResource(backgroundRes),
                contentDescription = null,
                modifier = Modifier.noRippleClickable {}
            )

            // Aligned to BottomCenter, the column overlays the lower part of the background image.
            // The fixed spacers give 15 dp between title and body, 39 dp above the buttons and 25
            // dp below them.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                // 제목
                UI.TextView(
                    text = title,
                    style = AppTextStyle.h6,
                    color = AppColor.foreground1,
                    align = TextAlign.Center
                )

                UI.Spacer(15.dp)

                // 내용
                UI.TextView(
                    text = body,
                    modifier = Modifier.padding(horizontal = 22.dp),
                    style = AppTextStyle.body3,
                    color = AppColor.foreground1,
                    align = TextAlign.Center
                )

                UI.Spacer(39.dp)

                // 버튼들 (Row + spacedBy)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Buttons go left to right in list order with 10 dp gaps; two 104 dp buttons
                    // make a 218 dp row. An empty list leaves an empty row, but the spacers
                    // remain.
                    buttons.forEach { model ->
                        PopupViewButton(model, onCancel)
                    }
                }

                UI.Spacer(25.dp)
            }
        }
    }
}

@Composable
fun PopupViewButton(
    model: PopupButtonModel,
    handleCancel: (() -> Unit)? = null
) {
    // The model's action always runs before handleCancel. autoClose only has an effect when a
    // cancel callback was passed down. Width comes from the model and height is fixed at 38 dp.
    UI.Button.BasicRoundedButton(
        text = model.text,
        foreground = model.color,
        background = AppColor.background3,
        action = {
            model.action()
            if (model.autoClose) {
                handleCancel?.invoke()
            }
        },
        modifier = Modifier.width(model.buttonWidth),
        height = 38.dp
    )
}
