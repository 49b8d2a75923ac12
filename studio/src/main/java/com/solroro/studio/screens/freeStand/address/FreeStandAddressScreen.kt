/*
 * Shows a free-stand address form: a localized title and subtitle, one input per field in the UI
 * state, and a send button, all in a vertically scrolling column inside BaseScreen. State comes
 * from getFreeStandAddressUIState, which supplies the toolbar, the loading flag, the field list
 * and a listener. Every user action goes to that listener: the keyboard's Go action and the button
 * both call onSend, and the system back gesture calls onBackPress.
 */
package com.solroro.studio.screens.freeStand.address

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButton
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.screens.freeStand.address.components.AddressFieldView
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized

@Composable
fun FreeStandAddressScreen() {
    // The state is read again on every recomposition, so the toolbar and loading flag below always
    // track its current values.
    val uiState = getFreeStandAddressUIState()
    val toolbar = uiState.toolbarConfig
    val loading = uiState.showLoading

    // IME padding plus the vertical scroll in the column keep the lower fields and the send button
    // reachable while the keyboard is open.
    BaseScreen(
        config = toolbar,
        backgroundColor = LocalColors.current.freeStandAddressBackgroundColor,
        isLoading = loading,
    ) {
        // Remembered so the scroll position survives recomposition rather than jumping back to the
        // top.
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .fillMaxWidth()
                .align(Alignment.Center)
                .imePadding()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(11.dp))
            Text(
                text = getLocalized("FreeStandAddressTitle"),
                color = AppColor.accent2,
                style = AppTheme.typography.poppinsExtraBold_30_lineHeight_38.composeStyle,
            )

            Spacer(modifier = Modifier.height(11.dp))
            UI.TextView(
                getLocalized("FreeStandAddressSubtitle"),
                style = AppTextStyle.body3,
                color = AppColor.midtone1
            )

            Spacer(modifier = Modifier.height(35.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the final field is flagged as last; with three fields lastIndex is 2, so
                // only index 2 gets true.
                uiState.fields.forEachIndexed { index, field ->
                    val isLastIndex = index == uiState.fields.lastIndex
                    // Every field gets the same Go action, so pressing Go in any field sends the
                    // whole form. The offset passed is the toolbar height plus 35 dp.
                    AddressFieldView(
                        field,
                        isLastIndex,
                        KeyboardActions(
                            onGo = { uiState.listener.onSend() }
                        ),
                        toolbarHeight + 35.dp,
                        modifier = Modifier.padding(bottom = 14.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))
            // The same onSend handler as the keyboard's Go action, so both paths submit in the
            // same way.
            BottomActionButton(
                action = uiState.listener::onSend,
                BottomActionButtonConfiguration(
                    title = getLocalized("FreeStandAddressSendButtonText"),
                    foreground = AppColor.contrastForeground1,
                    background = AppColor.accent2,
                    waitAnimationFinishBeforeAction = true,
                    textStyle = LocalTypography.current.poppinsSemiBold_16_spacing_4_lineHeight_25.composeStyle
                ),
                Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(38.dp))
        }
    }

    // Registered while the screen is composed, so back presses go to the listener instead of the
    // default back behaviour.
    BackHandler {
        uiState.listener.onBackPress()
    }
}
