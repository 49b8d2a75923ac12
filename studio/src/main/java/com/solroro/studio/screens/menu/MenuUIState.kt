/*
 * Holds the menu screen's user and menu data, plus Compose-observable mutable state for the
 * sliders and the loading indicator. Button taps go out through Listener, whose onBackPress is
 * bound into the toolbar config at construction. Scroll position from listState drives
 * toolbarBackgroundAlpha, and backgroundImageAlpha is always its complement, so the toolbar fades
 * in as the background image fades out.
 */
package com.solroro.studio.screens.menu

import android.net.Uri

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.solroroApp.components.LoadingState
import com.solroro.studio.screens.menu.model.MenuItem
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.toPx

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

data class MenuUIState(
    val menuItems: List<MenuItem> = listOf(),
    val listener: Listener,
    val avatarUrl: Uri? = null,
    val username: String = getLocalized("GuestUserName"),
    val userType: String = getLocalized("MenuUserTypeGuest"),
    val userEmail: String = "",
    val isGuest: Boolean = true,
    val showExitButton: Boolean = true,
    val userStatus: AuthenticationSvc.UserStatus = AuthenticationSvc.UserStatus.Guest,
    val listState: LazyListState = LazyListState()
): KoinComponent {

    // 듀레이션 슬라이더 위치
    var durationSliderPosition by mutableFloatStateOf(1f)
    var amplitudeSliderPosition by mutableFloatStateOf(255f)

        /**
         * Resolved lazily from Koin on first access, so a missing binding fails only then.
         */
        val dialogBoxSvc: DialogBoxSvc by inject()

    interface Listener {
        fun onScreenVisible()
        fun onBackPress()
        fun onAvatarClick()
        fun onItemClick(item: MenuItem)
        fun onTestVideoSpeedClick(enabled: Boolean)
    }

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = ToolbarItemConfig.back(listener::onBackPress),
        endItem = ToolbarItemConfig.help
    )

    /**
     * Body properties are not constructor parameters, so copy() resets this and the slider
     * positions to their defaults, and equals() ignores them.
     */
    var loadingState by mutableStateOf<LoadingState>(LoadingState.Hidden)

    /**
     * Converted once at construction using the current density; for example, at density 3 it
     * becomes 90px.
     */
    private val scrollAnimationOffset = 30.dp.toPx()
    /**
     * With a 90px threshold, an offset of 45 on the first item gives 0.5. Any offset above 90, or
     * any later first item, gives 1.
     */
    val toolbarBackgroundAlpha = derivedStateOf {
        if (listState.firstVisibleItemIndex == 0) {
            when {
                listState.firstVisibleItemScrollOffset > scrollAnimationOffset -> 1f
                listState.firstVisibleItemScrollOffset < 0 -> 0f
                else -> minOf(1f, listState.firstVisibleItemScrollOffset.toFloat() / scrollAnimationOffset)
            }
        } else {
            1f
        }
    }

    val backgroundImageAlpha = derivedStateOf { 1f - toolbarBackgroundAlpha.value }

}
