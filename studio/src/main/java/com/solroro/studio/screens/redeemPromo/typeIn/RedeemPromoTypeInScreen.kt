/*
 * Shows promo-code entry as a pin-code screen and routes system back presses to the UI state's
 * listener.
 */
package com.solroro.studio.screens.redeemPromo.typeIn

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solroro.studio.screens.login.components.pinCode.PinCodeScreen

@Composable
fun RedeemPromoTypeInScreen() {
    val uiState = getRedeemPromoTypeInUIState()
    PinCodeScreen(
        uiState = uiState,
    )
    // Enabled only while the dialog box is hidden.
    BackHandler(
        enabled = !uiState.dialogBoxVisible.value,
        onBack = remember(uiState) {
            {
                uiState.listener.onBackPressed()
            }
        },
    )
    // Also enabled only while the dialog box is hidden.
    BackHandler(
        enabled = !uiState.dialogBoxVisible.value,
        onBack = remember(uiState) {
            {
                uiState.listener.onBackPressed()
            }
        },
    )
}
