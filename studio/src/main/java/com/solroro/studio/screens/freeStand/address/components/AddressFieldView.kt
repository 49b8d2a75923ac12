/*
 * Renders one address form field by switching on the AddressField subtype: read-only values appear
 * as plain text, editable ones as a text field, and single-selection ones as a tappable box that
 * opens a dialog. Every variant is wrapped in DecorationBox, which draws the label above a
 * background whose active look follows a Boolean state. Typing and closing the selection dialog
 * write value and valid straight back into the AddressField, so that model object is the state
 * shared with the caller and with the label colouring.
 */
package com.solroro.studio.screens.freeStand.address.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.BasicTextFieldDecorationBox
import com.solroro.studio.screens.freeStand.address.model.AddressField
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

import kotlinx.coroutines.flow.filterIsInstance

@Composable
internal fun AddressFieldView(
    field: AddressField,
    isLastField: Boolean,
    actions: KeyboardActions = KeyboardActions.Default,
    dialogHeight: Dp,
    modifier: Modifier,
) {
    val textStyle = AppTheme.typography.poppinsMedium_14_spacing_42_lineHeight_21.composeStyle.copy(color = AppColor.foreground1)
    // isLastField and actions only reach the editable branch, and dialogHeight only reaches the
    // selection branch.
    when (field) {
        is AddressField.ReadOnly -> {
            DecorationBox(field, modifier) {
                Text(text = field.value, modifier = Modifier.offset(y = 1.dp), style = textStyle)
            }
        }

        is AddressField.Editable -> {
            AddressTextField(field, textStyle, isLastField, actions, modifier)
        }

        is AddressField.SingleSelection<*> -> {
            SingleSelectionField(field, dialogHeight, textStyle, modifier)
        }
    }
}

@Composable
private fun AddressTextField(
    editable: AddressField.Editable,
    textStyle: TextStyle,
    isLastField: Boolean,
    actions: KeyboardActions,
    modifier: Modifier
) {
    // Drives DecorationBox's active background and border for this field; it is plain remember and
    // is refilled by onFocusChanged.
    val isFocused = remember { mutableStateOf(false) }
    BasicTextField(
        value = editable.value,
        onValueChange = remember(editable) {
            {
                editable.value = it
                // Any edit clears the invalid marker, even one that empties the text, so the label
                // returns to its normal colour.
                editable.valid = true
            }
        },
        modifier = modifier.onFocusChanged {
            isFocused.value = it.isFocused
        },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions.Default.copy(
            autoCorrectEnabled = false,
            keyboardType = editable.keyboardType,
            imeAction = if (isLastField) ImeAction.Go else ImeAction.Next
        ),
        keyboardActions = actions,
        singleLine = editable.singleLine,
        cursorBrush = SolidColor(AppColor.accent2),
        decorationBox = { innerTextField ->
            DecorationBox(
                field = editable,
                state = isFocused,
                content = innerTextField
            )
        }
    )
}

@Composable
private fun <T> SingleSelectionField(
    selection: AddressField.SingleSelection<T>,
    dialogHeight: Dp,
    textStyle: TextStyle,
    modifier: Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Saveable so an open dialog survives recreation; the State object itself is also handed to
    // DecorationBox, so the box looks active while the dialog is shown.
    val isDialogOpenedState = rememberSaveable { mutableStateOf(false) }
    val (isDialogOpened, setDialogOpened) = isDialogOpenedState
    val focusManager = LocalFocusManager.current
    // Records whether the dialog was reached by focus, so closing it knows whether to hand focus
    // onward.
    var openedWithFocus by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so the collector starts once and runs for as long as this field stays
    // composed.
    LaunchedEffect(Unit) {
        // focusを得たらダイアログを開き、focus経由で開いたことを記録する
        interactionSource.interactions.filterIsInstance<FocusInteraction.Focus>().collect {
            openedWithFocus = true
            setDialogOpened(true)
        }
    }
    DecorationBox(
        field = selection,
        modifier = modifier
            .focusable(interactionSource = interactionSource)
            .noRippleClickable {
                // The tap path never sets openedWithFocus, so closing a tap-opened dialog leaves
                // focus alone.
                focusManager.clearFocus()
                setDialogOpened(true)
            },
        state = isDialogOpenedState
    ) {
        Text(
            text = selection.value,
            style = textStyle
        )
    }
    if (isDialogOpened) {
        SingleSelectionDialog(
            selection,
            {
                setDialogOpened(false)
                // Validity is decided on close: dismissing with an empty value marks the field
                // invalid and turns its label to the accent colour.
                selection.valid = selection.value.isNotEmpty()
                if (openedWithFocus) {
                    // Continues keyboard navigation to the next field, then resets the flag so a
                    // later tap-opened dialog does not move focus.
                    focusManager.moveFocus(FocusDirection.Down)
                    openedWithFocus = false
                }
            },
            dialogHeight
        )
    }
}

@Composable
private fun DecorationBox(
    field: AddressField,
    modifier: Modifier = Modifier,
    state: State<Boolean> = derivedStateOf { false },
    content: @Composable () -> Unit
) {
    Column(modifier = modifier) {
        val textStyle = AppTheme.typography.poppinsMedium_13_lineHeight_20.composeStyle
        // A false valid flag switches the label to the accent colour, which is how the editable
        // and selection fields show an error.
        val textColor = if (field.valid) {
            LocalColors.current.freeStandAddressFieldLabelColor
        } else {
            AppColor.accent4
        }
        Text(
            text = field.label,
            color = textColor,
            style = textStyle
        )
        Spacer(Modifier.height(5.dp))
        BasicTextFieldDecorationBox(
            state = state,
            innerTextField = content,
            backgroundColor = LocalColors.current.freeStandAddressFieldBackground,
            activeBackgroundColor = LocalColors.current.freeStandAddressFieldFocusedBackground,
            borderColor = Color.Transparent,
            activeBorderColor = AppColor.accent2
        )
    }
}
