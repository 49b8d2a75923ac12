/*
 * Holds the state the personalization screen renders: plain values fixed per instance, plus
 * Compose state holders that both the screen and its listener read and write. A data-class copy
 * keeps the same MutableState objects, so edits to name, focus or loading survive a copy.
 * toolbarConfig is rebuilt from backButtonVisible on each new instance.
 */
package com.solroro.studio.screens.personalization

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.services.auth.AuthenticationSvc

data class PersonalizationUIState(
    val backButtonVisible: Boolean = false,
    val namePlaceholder: String = "",
    val name: MutableState<String> = mutableStateOf(""),
    val email: String = "",
    val isNameTextFieldFocused: MutableState<Boolean> = mutableStateOf(false),
    val listener: Listener,
    var selectedAvatarUri: State<Uri?>? = null,
    val isLoading: MutableState<Boolean> = mutableStateOf(false),
    val userStatus: AuthenticationSvc.UserStatus = AuthenticationSvc.UserStatus.Guest,
) {
    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = if (backButtonVisible) ToolbarItemConfig.back(listener::onBack) else null,
        endItem = ToolbarItemConfig.help,
    )

    /**
     * Implemented by the view model, and the toolbar's back item calls onBack.
     */
    interface Listener {
        fun onScreenVisible()
        fun onSave()
        fun onBack()
        fun onTimelapseClick()
        fun onNameChanged(value: String)
        fun onEditAvatar()
    }
}
