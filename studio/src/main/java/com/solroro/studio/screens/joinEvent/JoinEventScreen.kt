/*
 * Shows the pin code screen from the join-event state, logs its visibility through the screen
 * lifecycle helper, and sends system back presses to the listener except while a dialog box is
 * visible.
 */
package com.solroro.studio.screens.joinEvent

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.solroro.studio.screens.login.components.pinCode.PinCodeScreen
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents

@Composable
fun JoinEventScreen() {
    val uiState = getJoinEventUIState()
    PinCodeScreen(uiState = uiState)
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = uiState.listener::onPinCodeScreenVisible
    )
    BackHandler(
        enabled = !uiState.dialogBoxVisible.value,
        onBack = { uiState.listener.onBackPressed() }
    )
}
