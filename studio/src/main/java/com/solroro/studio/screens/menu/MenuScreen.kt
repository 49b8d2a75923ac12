/*
 * Renders one menu screen, chosen by a MenuID, as a scrolling list on a shared screen frame.
 * menuUIState builds one state object that everything else reads: toolbar settings, fade alphas,
 * loading state, list scroll state, menu items and a listener. MenuScreenItems turns that state
 * into list rows: a header, then the items, then a footer on the main menu. Item clicks, avatar
 * taps, screen visibility and back presses are all sent to the listener, so this code only lays
 * things out and forwards events.
 */
package com.solroro.studio.screens.menu

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.TransitionButton
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.screens.menu.components.MainMenuHeader
import com.solroro.studio.screens.menu.components.MenuActionItemView
import com.solroro.studio.screens.menu.components.MenuSubHeaderItemView
import com.solroro.studio.screens.menu.model.AdvancedSettingsMenu
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.screens.menu.model.MenuItem
import com.solroro.studio.theme.localColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.localized
import kotlin.math.roundToInt

@Composable
fun MenuScreen(menuID: MenuID) {
    // Built once per composition and passed down, so the header, rows and back handling all read
    // the same state object.
    val state = menuUIState(menuID)

    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = state.listener::onScreenVisible,
    )

    // With no toolbar padding and applyWindowInsets false, the list is drawn under the
    // toolbar and system bars, so the insets are added by hand as list padding below.
    BaseScreen(
        config = state.toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        overlayAlpha = state.toolbarBackgroundAlpha,
        imageAlpha = state.backgroundImageAlpha,
        loadingState = state.loadingState,
        applyWindowInsets = false,
        backgroundImageRes = R.drawable.app_background_b,
        showBackgroundImage = true,
        overlayColor = AppColor.backgroundMain,
    ) {
        Column {
            val statusBarPadding = UI.statusBarHeight

            // Worked example: with a 24dp status bar, the main menu starts at 49dp and any other
            // menu starts at 104dp, which leaves room for the toolbar band and the
            // AdvancedSettings title.
            val topPadding =
                statusBarPadding + if (menuID == MenuID.Main) 25.dp else 80.dp ;

            // The main menu adds nothing past the navigation bar, while other menus add 30dp of
            // extra space below their last row.
            val bottomPadding =
                UI.navBarHeight + if (menuID == MenuID.Main) 0.dp else 30.dp;

            // Because scroll position lives in state.listState rather than locally, it stays with
            // the state object when this column recomposes.
            LazyColumn(
                state = state.listState,
                contentPadding = PaddingValues(
                    top = topPadding,
                    bottom = bottomPadding
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The enclosing Column's scope is passed along so that rows built inside lazy
                // items can still add ColumnScope spacers.
                MenuScreenItems(state, menuID, this@Column)
            }
        }


        // The title row comes after the list inside the same content, so it is drawn on top of the
        // list. Its 56dp start padding, status bar padding and toolbar height place it inside the
        // toolbar band.
        if (menuID == MenuID.AdvancedSettings) {
            Row(
                modifier = Modifier
                    .padding(start = 56.dp)
                    .statusBarsPadding()
                    .height(toolbarHeight),
            ) {
                UI.TextView(
                    text = "MenuHeaderAdvancedSettings".localized,
                    style = AppTextStyle.button5,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = AppColor.midtone1
                )
            }
        }
    }

    // This handler is only enabled while the dialog box is hidden. While a dialog is showing, back
    // presses are not caught here.
    BackHandler(!state.dialogBoxSvc.uiState.visible.value) {
        state.listener.onBackPress()
    }
}

/**
 * Adds rows in a fixed order: one header item, one row per entry in state.menuItems, then a footer
 * on the main menu only.
 */
private fun LazyListScope.MenuScreenItems(
    state: MenuUIState,
    menuID: MenuID,
    scope: ColumnScope,
) {
    // The header always takes up the first slot, even for menus where HeaderView draws nothing.
    item {
        HeaderView(menuID, state)
    }

    // Item kinds other than sub-headers and actions draw nothing, but they still take a list slot
    // and get the 8dp spacing.
    items(state.menuItems) { item ->
        when (item) {
            is MenuItem.SubHeaderItem -> MenuSubHeaderItemView(item = item)

            is MenuItem.ActionItem -> {
                // The whole ActionItem is passed to the listener, so the listener decides what
                // each item does.
                TransitionButton(
                    action = { state.listener.onItemClick(item) },
                    color = localColors.current.menuItemSelectionHighlightColor,
                ) {
                    MenuActionItemView(item = item)
                }
            }

            else -> {}
        }
    }

    // Only the main menu ends with a footer, which matches its zero extra bottom padding above.
    if (menuID == MenuID.Main) {
        item {
            MenuFooter()
        }
    }
    // Debug-only settings controls; currently switched off.
    if (Globals.IS_DEBUGABLE && false) {
        item {
            MenuSettingsContent(scope, state)
        }
    }
}

@Composable
private fun LazyItemScope.MenuSettingsContent(
    scope: ColumnScope,
    state: MenuUIState
) {
    Column {
        Column(modifier = Modifier.padding(horizontal = 30.dp)) {
            UI.TextView(text = "duration: ${state.durationSliderPosition}",
                style = AppTextStyle.body3,
                color = AppColor.foreground1)
            // Values are rounded and then clamped. For example, dragging to 37.6 stores 38.0, and
            // stored values stay between 1 and 500.
            Slider(
                value = state.durationSliderPosition,
                onValueChange = {
                    state.durationSliderPosition = it.roundToInt().toFloat().coerceIn(1f, 500f)
                },
                valueRange = 1f..500f
            )
            UI.Spacer(this, 20.dp)
            UI.TextView(text = "amplitude: ${state.amplitudeSliderPosition}",
                style = AppTextStyle.body3,
                color = AppColor.foreground1)
            Slider(
                value = state.amplitudeSliderPosition,
                onValueChange = {
                    state.amplitudeSliderPosition = it.roundToInt().toFloat().coerceIn(1f, 255f)
                },
                valueRange = 1f..255f
            )
        }
        UI.Spacer(this, 10.dp)
        TransitionButton(
            action = { state.listener.onItemClick(AdvancedSettingsMenu.ActionItem.Vibrate) },
            color = localColors.current.menuItemSelectionHighlightColor,
        ) {
            VibrateButtonLabel()
        }
    }
    UI.Spacer(scope, 10.dp)
    TransitionButton(
        action = {
            state.listener.onItemClick(AdvancedSettingsMenu.ActionItem.TestRateUs)
        },
        color = localColors.current.menuItemSelectionHighlightColor,
    ) {
        TestRateUsButtonLabel()
    }
    UI.Spacer(scope, 10.dp)

    Row(modifier = Modifier.padding(horizontal = 30.dp), verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = Globals.testVideoSpeedEnabled,
            onCheckedChange = state.listener::onTestVideoSpeedClick,
        )
        UI.Spacer(this, 10.dp)
        UI.TextView(
            text="Video speed test ON/OFF ",
            style = AppTextStyle.body3,
            color = AppColor.foreground1)
    }
}

/**
 * Only the main menu gets a profile header built from the user fields in state. Tapping it goes to
 * onAvatarClick, and every other MenuID leaves the header slot empty.
 */
@Composable
private fun HeaderView(menuID: MenuID, state: MenuUIState) {
    if (menuID == MenuID.Main) {
        MainMenuHeader(
            uri = state.avatarUrl,
            username = state.username,
            subtitle = state.userEmail,
            userStatus = state.userStatus,
            avatarClickAction = state.listener::onAvatarClick,
        )
    }
}

@Composable
private fun MenuFooter() {
    val context = LocalContext.current
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    UI.TextView(
        text = "v$version",
        style = AppTextStyle.body3,
        color = AppColor.midtone1,
        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        align = TextAlign.Center
    )
}

@Composable
private fun VibrateButtonLabel() {
    UI.TextView(
        text = AdvancedSettingsMenu.ActionItem.Vibrate.text.value,
        style = AppTextStyle.body3,
        color = AppColor.foreground1,
        modifier = Modifier.padding(horizontal = 30.dp, vertical = 10.dp)
    )
}

@Composable
private fun TestRateUsButtonLabel() {
    UI.TextView(
        text = AdvancedSettingsMenu.ActionItem.TestRateUs.text.value,
        style = AppTextStyle.body3,
        color = AppColor.foreground1,
        modifier = Modifier.padding(horizontal = 30.dp, vertical = 10.dp)
    )
}
