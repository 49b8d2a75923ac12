/*
 * Shows the add-post screen by fetching the view model's UI state for the params id and, inside a
 * base screen with the toolbar hidden, rendering a video caption editor whose cancel and success
 * callbacks go straight to the state's listener.
 */
package com.solroro.studio.screens.addSpacePost

import androidx.compose.runtime.Composable
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.components.space.addCaption.AddCaptionView
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams

@Composable
fun AddSpacePostScreen(paramsId: AddSpacePostNavParams.Id) {
    val screenUIState = getAddSpacePostScreenUIState(paramsId)
    BaseScreen(
        config = ToolbarConfig(visible = false)
    ) {
        // Nothing is drawn until a space id is present, so if the cached params had none the
        // screen body stays empty.
        screenUIState.spaceId?.let { spaceId ->
            AddCaptionView(
                spaceId = spaceId.rawValue,
                null,
                uri = screenUIState.videoUri,
                contentType = AddCaptionViewContentType.Video,
                showNavigationBarPadding = true,
                onCancel = screenUIState.listener::onAddCaptionCancel,
                onSuccess = screenUIState.listener::onAddCaptionSuccess
            )
        }
    }
}
