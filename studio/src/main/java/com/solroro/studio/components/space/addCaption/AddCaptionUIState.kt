/*
 * Holds the Compose state for writing a caption for an image or a video: the caption text, scroll
 * and edit-text controllers, a loading state, and the chosen media. Screen actions go to the
 * Listener given at construction.
 */
package com.solroro.studio.components.space.addCaption

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.ui.ComposeEditTextController

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AddCaptionUIState(
    val listener: Listener
) : KoinComponent {

    interface Listener {
        fun setSuccessCallback(callback: (SpacePostDomainModel, AddCaptionViewContentType) -> Unit)
        fun onBtnSend()
        fun onVideoClick()
    }
    // CONST
    private val maxTextLength = 120

    // SVC
    val dialogBoxSvc by inject<DialogBoxSvc>()

    // values
    var captionText by mutableStateOf("")

    val contentScrollState = ScrollState(0)
    val sendTextViewController = ComposeEditTextController()
    var loadingState: MutableState<LoadingState> = mutableStateOf<LoadingState>(LoadingState.Hidden)
    /**
     * bitmap, videoUri and contentType are plain fields, not Compose state, so changing them does
     * not by itself trigger recomposition.
     */
    var bitmap: Bitmap? = null
    var videoUri: Uri? = null
    var contentType = AddCaptionViewContentType.Image
    private var focusManager: FocusManager? = null

    // Caption 텍스트 변경됨
    fun captionTextChanged(text: String) {
        captionText = text.take(maxTextLength)
        // This checks the incoming length, so a 125-character paste keeps the first 120 characters
        // and triggers the focus move, while exactly 120 characters does not.
        if  (text.length > maxTextLength) {
            focusManager?.moveFocus(FocusDirection.Down)
        }
    }

    // 리셋
    fun reset() {
        // Only the caption is cleared; the media, the content type and the loading state are kept.
        captionText = ""
    }

}
