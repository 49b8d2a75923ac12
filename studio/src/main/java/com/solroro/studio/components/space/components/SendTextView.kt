/*
 * Renders a chat-style input row: a rounded, weighted text field on the left and a send image on
 * the right, bottom-aligned. Typed text flows out through onTextChange. The caller's text value
 * controls only the send button's opacity and click guard, and seeds the field once through the
 * controller. The field can also report its window-space bottom edge so the caller can position
 * other content around the keyboard or field.
 */
package com.solroro.studio.components.space.components

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solroro.studio.R
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.ComposeEditText
import com.solroro.studio.ui.ComposeEditTextController
import com.solroro.studio.ui.TextViewStyle

/**
 * The field's content is owned by ComposeEditText and the controller, not by text. The caller must
 * keep text updated from onTextChange, or the send button stays dimmed or inactive.
 */
@SuppressLint("RememberReturnType")
@Composable
fun SendTextView(
    modifier: Modifier = Modifier,
    text: String,
    placeHolder: String,
    onTextChange: (String) -> Unit,
    displayText: String = "",
    enabled: Boolean = true,
    style: TextViewStyle = AppTextStyle.body2,
    backgroundColor: Color = AppColor.background1,
    onButtonSendClick: () -> Unit,
    controller: ComposeEditTextController? = null,
    maxLines: Int? = null,
    onBottomChange: ((Float) -> Unit)? = null,
    onFocus: (() -> Unit)? = null
) {
    // Label text is shortened to the first 12 characters followed by an ellipsis
    val maxChar = 12
    // For example, a 15-character displayText becomes its first 12 characters plus "...". A label
    // of exactly 12 characters is shown unchanged.
    val stringReplaced = if (displayText.length > maxChar) displayText.substring(0, maxChar) + "..." else displayText
    val cursorColor = AppColor.accent3
    val placeHolderTextColor = AppColor.midtone2
    val labelTextColor = AppColor.background3
    val labelTextStyle = AppTextStyle.body8
    val textColor = AppColor.midtone1
    val disableTextColor = AppColor.midtone2

    Row(
        modifier = modifier
            .padding(horizontal = 22.dp, vertical = 20.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // weight(1f) gives the field all row width left after the 9dp spacer and the button, and
        // heightIn caps its height at 134dp.
        val editModifier = Modifier
            .weight(1f)
            .heightIn(0.dp, 134.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(AppColor.background1)
            .let { base ->
                if(onBottomChange != null) {
                    // This runs after each layout pass that places or moves the field. The
                    // callback therefore fires repeatedly, for example as the field grows with new
                    // lines.
                    base.onGloballyPositioned { coordinates ->
                        val bottomY = coordinates
                            .boundsInWindow()
                            .bottom
                        // bottomY is the field's lower edge in window coordinates, in pixels.
                        onBottomChange.invoke(bottomY)
                    }
                } else base
            }
        ComposeEditText(
            modifier = editModifier,
            onTextChange = onTextChange,
            style = style,
            lineSpacing = 18.sp,
            textColor = if (enabled) textColor else disableTextColor,
            backgroundColor = backgroundColor,
            horizontalPadding = 25.dp,
            paddingTop = 12.dp,
            maxHeight = 134.dp,
            enabled = enabled,
            hint = placeHolder,
            hintColor = placeHolderTextColor,
            nickName = stringReplaced,
            nickNameStyle = labelTextStyle,
            nickNameColor = labelTextColor,
            nickNameBackground = cursorColor,
            cursorColor = cursorColor,
            controller = controller,
            maxLength = maxLines,
            onFocus = onFocus
        )
        // The spacer lies between the weighted field and the button, so it always reserves 9dp
        // horizontally.
        Spacer(modifier = Modifier.size(9.dp))
        val imagePainter = painterResource(id = R.drawable.space_send_button)
        Image(
            painter = imagePainter,
            contentDescription = null,
            modifier = Modifier
                .alpha(if (text.isEmpty() || !enabled) 0.5f else 1f)
                .composed {
                    // Clickable without a ripple indication
                    val interactionSource = remember { MutableInteractionSource() }
                    clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // The clickable stays attached even when disabled, so this check is what
                        // turns a tap into a no-op.
                        if (text.isNotEmpty() && enabled) onButtonSendClick();
                    }
                })
    }
    // Pushes the initial text into the edit field once
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs only when SendTextView enters composition, so later changes to
        // text are not pushed. With a null controller or a null setText, nothing happens.
        controller?.setText?.invoke(text)
    }
}
