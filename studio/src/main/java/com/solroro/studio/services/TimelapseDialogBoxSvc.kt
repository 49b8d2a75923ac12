/*
 * Shows a timelapse preview dialog: a title, a looping muted square video, a delete icon and
 * skip/open buttons. The public show method builds the button models and a composable content
 * lambda, then hands both to showDialogBox. showDialogBox writes them into the one shared
 * DialogBoxState and sets visibility last. Hiding goes through the same state object, through each
 * button's cancel callback.
 */
package com.solroro.studio.services

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.DialogBoxState
import com.solroro.studio.components.ExoPlayerNativeView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.getLocalized
import org.koin.core.component.KoinComponent

class TimelapseDialogBoxSvc: KoinComponent {
    /**
     * A single state instance is shared by every dialog this service shows, so showing a new
     * dialog overwrites the fields of the previous one.
     */
    val uiState = DialogBoxState(backgroundColor = AppColor.backgroundMain, cornerRadius = 8.dp, overlayAlpha = 0.6f)

    /**
     * Only the open button receives an action here; the skip button gets just a label and colour.
     * The delete action is reachable only through the icon in the content.
     */
    fun showTimelapsePreviewDialogBox(videoUri: Uri, openAction: () -> Unit, deleteAction: () -> Unit, onHide: () -> Unit) {
        val buttons = arrayOf(
            DialogBoxButtonModel("TimelapsePopupSkipButton".getLocalized(), DialogBoxButtonColor.Yellow),
            DialogBoxButtonModel("TimelapsePopupOpenButton".getLocalized(), DialogBoxButtonColor.Positive, { openAction() }, false)
        ).toList()
        // The action lambdas are captured by the content composable, and onHide is passed through
        // to the state unchanged.
        showDialogBox(
            content = { TimelapseBoxContent(videoUri, buttons, { openAction() }, { deleteAction() }) },
            onHide = onHide
        )
    }
    @Composable
    fun TimelapseBoxContent(videoUri: Uri, buttons: List<DialogBoxButtonModel>, openAction: () -> Unit, deleteAction: () -> Unit) = with(UI) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(40.dp)
            TextView("TimelapsePopupTitle".getLocalized(), modifier = Modifier.align(Alignment.CenterHorizontally),
                style = AppTextStyle.subtitle3, color = AppColor.accent1)
            Spacer(24.dp)
            // Tapping the video itself also triggers openAction, the same as the open button.
            PlayerView(videoUri, openAction)
            Spacer(10.dp)
            // The padding keeps the row clear of the system navigation bar, and the row is pushed
            // to the end edge of the column.
            Row(
                modifier = Modifier
                    .padding(start = 28.dp, end = 28.dp, bottom = 10.dp)
                    .navigationBarsPadding()
                    .align(Alignment.End),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier.size(44.dp)
                        .noRippleClickable { deleteAction() },
                    contentAlignment = Alignment.Center
                ) {
                    Image(painter = painterResource(R.drawable.timelapse_popup_delete),
                        contentDescription = null)
                }
                Spacer()
                buttons.forEach {
                    // Every button gets the same cancel callback, which hides the shared dialog
                    // state.
                    DialogBoxButton(it, onCancel = { uiState.hide() })
                }
            }
        }

    }
    @Composable
    fun PlayerView(uri: Uri?, openAction: () -> Unit) {
        // The 40dp horizontal padding is applied before the aspect ratio, so the square is sized
        // from the width that remains after both sides.
        Box(modifier = Modifier
            .padding(horizontal = 40.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .noRippleClickable { openAction() }, contentAlignment = Alignment.TopStart){
            // The playing state never changes, and the preview is muted, so it plays silently for
            // as long as it is shown.
            ExoPlayerNativeView(
                uri,
                repeatMode = 1,
                isPlaying = constantStateOf(true),
                isMuted = true
            )
        }
    }

    private fun showDialogBox(content: @Composable () -> Unit, topPadding: Dp = 0.dp, blockCancelAction: Boolean = false, showDimming: Boolean = true, onHide: (() -> Unit)? = null) = with(uiState) {
        // Passing null removes every pending callback and message on the handler, so work queued
        // while closing an earlier dialog cannot run against this one.
        closingAnimationHandler.removeCallbacksAndMessages(null)
        this.showDimming.value = showDimming
        this.topPadding.value = topPadding
        // The old content is cleared before the new lambda is stored.
        this.content.value = null
        this.content.value = content
        this.blockCancelAction.value = blockCancelAction
        this.onHide = onHide
        // Visibility is set only after all other fields have been filled.
        visible.value = true
    }
}
