/*
 * Holds the experience page's screen state: immutable loading, model and display flags, plus a
 * listener that sends each user action out. The three Compose state properties sit outside the
 * constructor. They are therefore left out of equals, hashCode and copy, and every copied instance
 * resets them to their defaults. The toolbar is built once per instance from the constructor
 * values.
 */
package com.solroro.studio.screens.expPage

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.expPage.model.ExpPageModel
import com.solroro.studio.services.auth.AuthenticationSvc

data class ExpPageUIState(
    val experienceLoading: Boolean = true,
    val expModel: ExpPageModel? = null,
    val asyncContentReadyToDisplay: Boolean = false,
    val showBlackOverlay: Boolean = false,
    val listener: Listener,
    val userStatus: AuthenticationSvc.UserStatus = AuthenticationSvc.UserStatus.Guest,
    val pastTreshold: Int,
) {

    /**
     * Holds the preview selection; writes trigger recomposition of readers without replacing the
     * whole state object.
     */
    var selectedArtworkImage: ArtworkImage? by mutableStateOf(null)
    var selectedArtworkImageIndex: Int? by mutableStateOf(null)
    var imagePreviewVisibility: Boolean by mutableStateOf(false)

    /**
     * The style is Light only once async content is ready, and the back button calls the
     * listener's onBackPress.
     */
    val toolbarConfig: ToolbarConfig = ToolbarConfig(
        style = if (asyncContentReadyToDisplay) ToolbarConfig.Style.Light else ToolbarConfig.Style.Dark,
        startItem = ToolbarItemConfig.back(listener::onBackPress),
        endItem = ToolbarItemConfig.help,
    )

    /**
     * A listener for Composable block.
     */
    interface Listener {
        fun onBackPress()
        fun onStartExperienceClick()
        fun onGalleryImageTap(imageUri: Uri?)
        fun onInstructorAvatarClick()
        fun onUrlClick(url: Uri)
        fun onNotificationPermissionGranted()
        fun onNotificationPermissionNotAllowed()
        fun onBookmarkTap()
        fun onShare()
        fun onShowPreview()
        fun onShowToolsList()
        fun onShowSpaceList()
        fun onBellIconClick()
    }
}
