/*
 * Holds the Space screen's UI state: whether the feed view is showing and whether the back handler
 * is active, both as Compose state so composables reading them recompose on change. Services come
 * from Koin, and the bottom bar's visibility is exposed as derived state read from the bottom bar
 * service. A back press switches the bottom bar to the Home tab.
 */
package com.solroro.studio.screens.spaceScreen

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PopupSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Space 화면의 상태와 비즈니스 로직을 관리하는 ViewModel
 */
class SpaceScreenViewModel(val params: SpaceNavParams) : ViewModel(), KoinComponent {

    // ==================== 서비스 주입 ====================
    private val cacheSvc: CacheSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    /**
     * These services are public so the screen's composables can call them directly; each is
     * resolved lazily by Koin on first access.
     */
    val dialogBoxSvc: DialogBoxSvc by inject()
    val popupSvc: PopupSvc by inject()
    val bottomBarSvc: BottomBarSvc by inject()

    // ==================== 파생 상태 ====================
    val showBottomBar: State<Boolean> = derivedStateOf { bottomBarSvc.showBottomBar.value }

    // ==================== UI 상태 ====================
    var isFeedScreen by mutableStateOf(true)

    /**
     * Starts enabled, so back presses reach onBackPress until the screen turns it off.
     */
    var backHandlerEnabled by mutableStateOf(true)

    // ==================== Public 함수 ====================

    /**
     * 화면 변경 처리
     */
    fun onScreenChange(isFeed: Boolean) {
        isFeedScreen = isFeed
    }

    /**
     * 백 버튼 처리
     */
    fun onBackPress() {
        // Back goes to the Home tab through the bottom bar service instead of being handled on
        // this screen.
        bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Home, false)
    }

    /**
     * 백 핸들러 활성화 설정
     */
    fun onBackHandlerEnabledChange(enabled: Boolean) {
        backHandlerEnabled = enabled
    }
}
