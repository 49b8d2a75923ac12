/*
 * Shows the pin code screen as the age gate and sends system back presses to the state's listener.
 */
package com.solroro.studio.screens.login.components.ageGate

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.solroro.studio.screens.login.components.pinCode.PinCodeScreen
import com.solroro.studio.screens.login.components.pinCode.PinCodeState

@Composable
fun AgeGateScreen(
    uiState: PinCodeState
) {
    PinCodeScreen(uiState = uiState)

    // Disabled while a dialog box is visible, so back presses then go to other handlers.
    BackHandler(enabled = !uiState.dialogBoxVisible.value) {
        uiState.listener.onBackPressed()
    }
}
