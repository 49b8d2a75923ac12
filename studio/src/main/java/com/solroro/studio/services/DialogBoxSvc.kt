package com.solroro.studio.services

import android.text.SpannableString
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.theme.AppTheme
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI

@Composable
fun DialogBoxButton(buttonModel: DialogBoxButtonModel, onCancel: () -> Unit) {

    val clickOverlayVisible = remember { mutableStateOf(false) }
    val clickOverlayAlpha = animateFloatAsState(
        targetValue = if (clickOverlayVisible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 300)
    )

    Box(
        modifier = Modifier
            .width(IntrinsicSize.Min)
            .height(IntrinsicSize.Min)
            .pointerInput(buttonModel) {
                // onPress suspends until the finger lifts or the gesture is cancelled, so the
                // overlay shows for the whole press.
                detectTapGestures(onPress = {
                    clickOverlayVisible.value = true
                    val pressed = tryAwaitRelease()
                    clickOverlayVisible.value = false
                    if (pressed) {
                        buttonModel.action?.invoke()
                        // The action runs before the dialog is dismissed, so it sees the dialog
                        // still open.
                        if (buttonModel.autoHide) {
                            onCancel()
                        }
                    }
                })
            }
    ) {

        // Press highlight fades in and out over 300 ms as clickOverlayVisible toggles; fully
        // transparent when idle.
        Box(
            modifier = Modifier
                .alpha(clickOverlayAlpha.value)
                .clip(RoundedCornerShape(23.dp))
                .fillMaxSize()
                .background(color = AppTheme.colors.dialogBoxButtonBackground)
        )

        UI.TextView(
            text = SpannableString(buttonModel.text),
            textStyle = AppTextStyle.button1,
            textColor = when (buttonModel.color) {
                DialogBoxButtonColor.Yellow -> AppColor.accent2
                DialogBoxButtonColor.Negative -> AppColor.accent4
                DialogBoxButtonColor.Positive -> AppColor.accent1
                DialogBoxButtonColor.Neutral -> AppColor.midtone1
            },
            maxLines = 1,
            modifier = Modifier.padding(12.dp)
        )

    }

}
