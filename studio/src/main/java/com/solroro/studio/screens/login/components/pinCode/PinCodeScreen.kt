/*
 * Draws a PIN entry screen from a single PinCodeState: a tinted icon, a title, a fixed-length code
 * field, an optional wrong-PIN message, an optional confirm button and a help button. The
 * composable keeps no state of its own. Each shown value and each callback is read from uiState,
 * so typed input goes to onPinEntered, help taps to onNeedHelpClick and confirm taps to
 * uiState.listener.
 */
package com.solroro.studio.screens.login.components.pinCode

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ConstantLengthTextField
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextButton
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized

/**
 * titleIconResource must be a valid drawable id, because it is passed straight to painterResource.
 */
@Composable
fun PinCodeScreen(
    uiState: PinCodeState
) {
    // The toolbar configuration and the loading flag go directly from the state to BaseScreen,
    // which wraps the column below.
    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        isLoading = uiState.showLoading
    ) {
        // The column fills only the width, with its children centred horizontally and stacked from
        // the top.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UI.Spacer(4.dp)

            // TITLE ICON
            Image(
                painter = painterResource(uiState.titleIconResource),
                contentDescription = null,
                colorFilter = ColorFilter.tint(AppColor.midtone1)
            )

            UI.Spacer(14.dp)

            // ENTER CODE
            UI.TextView(
                text = uiState.titleText,
                modifier = Modifier.padding(
                    UI.Dimensions.pageHorizontalPadding
                ),
                style = AppTextStyle.h5,
                color = AppColor.accent2,
                align = TextAlign.Center
            )

            // The field's length comes from pinSymbolsCount, singleChar comes from allowRewrite
            // and numericOnly comes from allowOnlyNumbers. Each edit is passed to onPinEntered as
            // a bound reference.
            UI.Spacer(16.dp)

            // NUMBER EDIT TEXT
            ConstantLengthTextField(
                value = uiState.enteredCode,
                onValueChange = uiState::onPinEntered,
                length = uiState.pinSymbolsCount,
                emptyColor = AppColor.accent1,
                textColor = AppColor.midtone1,
                textStyle = AppTextStyle.h3,
                singleChar = uiState.allowRewrite,
                numericOnly = uiState.allowOnlyNumbers
            )

            UI.Spacer(10.dp)

            // WRONG PIN  ERROR TITLE
            if (uiState.showWrongPin) {
                // This text is shown only while showWrongPin is true. Otherwise the flexible
                // spacer follows the 10.dp gap directly.
                UI.TextView(
                    text = uiState.wrongPinMessage,
                    style = AppTextStyle.button5,
                    color = AppColor.midtone1,
                    align = TextAlign.Center
                )
            }

            // The unsized spacer takes the remaining height, pushing the confirm and help buttons
            // to the bottom of the column.
            with(UI) { Spacer() }

            // CONFIRM BUTTON
            if (uiState.useConfirmButton) {
                // The button has a fixed 162.dp width and a localized label. Its click goes
                // through uiState.listener, while the help click is handled on uiState itself.
                UI.Button.RoundedOrange(
                    modifier = Modifier.width(162.dp),
                    text = getLocalized("AgeGateConfirmButton"),
                    enabled = uiState.confirmButtonEnabled,
                    action = uiState.listener::onConfirmBtnClick
                )
                // This gap sits inside the condition, so no extra space is left above the help
                // button when there is no confirm button.
                UI.Spacer(9.dp)
            }

            // NEED HELP BUTTON
            UI.Button.TextButton(
                text = uiState.needHelpText,
                onClick = uiState::onNeedHelpClick
            )

            // Leaves an 8.dp bottom margin below the help button.
            UI.Spacer(8.dp)
        }
    }
}
