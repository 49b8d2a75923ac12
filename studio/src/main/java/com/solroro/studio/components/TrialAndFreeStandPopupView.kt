/*
 * Shows a modal flow of two popups, one about a trial being activated and one about a free stand,
 * over a dimmed backdrop with a light toolbar, all driven by flags read from the state object. The
 * composable only reads the state and forwards button and back actions to it. Children are emitted
 * in order: backdrop, first popup, second popup, toolbar.
 */
package com.solroro.studio.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.rateApp.PopupButtonModel
import com.solroro.studio.components.rateApp.PopupContainerView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.localized

@Composable
fun TrialAndFreeStandPopupView(
    state: TrialAndFreeStandPopupUIState,
) {
    // The backdrop fades in and out over 300 ms. It is tied to backgroundVisible, not to either
    // popup, so it can stay up while one popup hands over to the other.
    AnimatedVisibility(
        visible = state.backgroundVisible,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 300),
        ),
        exit = fadeOut(
            animationSpec = tween(durationMillis = 300),
        ),
        content = {
            Box(
                modifier = Modifier
                    .background(AppColor.background3.copy(alpha = 0.6f))
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = {},
                    )
                    .fillMaxSize()
            )
        }
    )

    // The first popup has a single 140 dp button that calls screen1ButtonAction on the state. Both
    // popups share animationDirection.
    PopupContainerView(
        visible = state.screen1visible,
        animationDirection = state.animationDirection,
        backgroundRes = R.drawable.rate_app_background_2,
        title = "SubscribeTrialActivatedPopupTitle".localized,
        body = "SubscribeTrialActivatedPopupDescription".localized(),
        buttons = listOf(
            PopupButtonModel(
                text = "SubscribeTrialActivatedPopupPositiveButton".localized,
                color = AppColor.accent1,
                buttonWidth = 140.dp,
                action = state::screen1ButtonAction,
            ),
        ),
    )

    // The second popup's only button, 166 dp wide, calls hideDialog on the state.
    PopupContainerView(
        visible = state.screen2visible,
        animationDirection = state.animationDirection,
        backgroundRes = R.drawable.free_stand_popup,
        title = "SubscribeFreeStandPopupTitle".localized,
        body = "SubscribeFreeStandPopupDescription".localized(),
        buttons = listOf(
            PopupButtonModel(
                text = "SubscribeFreeStandPopupPositiveButton".localized,
                color = AppColor.accent1,
                buttonWidth = 166.dp,
                action = { state.hideDialog() },
            ),
        )
    )

    // The toolbar uses the same 300 ms fade and flag as the backdrop, so the two appear and
    // disappear together.
    AnimatedVisibility(
        visible = state.backgroundVisible,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 300),
        ),
        exit = fadeOut(
            animationSpec = tween(durationMillis = 300),
        ),
        content = {
            ToolbarView(
                modifier = Modifier
                    .statusBarsPadding(),
                config = ToolbarConfig(
                    style = ToolbarConfig.Style.Light,
                    endItem = if (state.screen2visible) ToolbarItemConfig.exit(state::onBackPress) else null,
                    forceHideBackButton = !state.screen2visible
                )
            )
        }
    )

    // The handler uses the default enabled value, so while this composable is in composition,
    // every system back press goes to onBackPress regardless of the visibility flags.
    BackHandler {
        state.onBackPress()
    }
}
