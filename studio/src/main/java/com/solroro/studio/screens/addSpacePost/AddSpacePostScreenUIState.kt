/*
 * Holds the observable state of the add-post screen. The space id and video URI are each backed by
 * a mutableStateOf, so composables that read them recompose when they change. A listener lets the
 * caption editor report back.
 */
package com.solroro.studio.screens.addSpacePost

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.SpaceId

class AddSpacePostScreenUIState(val listener: Listener) {
    // region spaceId
    private val spaceIdState = mutableStateOf<SpaceId?>(null)

    var spaceId: SpaceId?
        get() = spaceIdState.value
        set(value) {
            spaceIdState.value = value
        }
    // endregion

    // region videoUri
    private val videoUriState = mutableStateOf<Uri?>(null)

    var videoUri: Uri?
        get() = videoUriState.value
        set(value) {
            videoUriState.value = value
        }
    // endregion

    interface Listener {
        /**
         * The view model implements both callbacks and passes itself in as the listener.
         */
        fun onAddCaptionCancel()
        fun onAddCaptionSuccess(
            newPost: SpacePostDomainModel,
            type: AddCaptionViewContentType
        )
    }
}
