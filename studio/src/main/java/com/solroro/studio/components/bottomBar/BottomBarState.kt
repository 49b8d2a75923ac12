/*
 * Exposes bottom-bar state read from an injected BottomBarSvc and forwards tab clicks back to it.
 * Each selection flag is a derivedStateOf that compares the service's selectedTab with one tab, so
 * exactly one flag is true at a time. derivedStateOf only re-evaluates when snapshot state read
 * inside it changes.
 */
package com.solroro.studio.components.bottomBar

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.services.BottomBarSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BottomBarState : KoinComponent {
    companion object {
        val contentPadding = 66.dp
    }

    /**
     * Koin's inject() is lazy, so the service is resolved the first time a derived value or click
     * handler reads it.
     */
    private val bottomBarSvc: BottomBarSvc by inject()

    val showGradientBackground: State<Boolean> = derivedStateOf { bottomBarSvc.showGradientBackground }
    val homeBtnSelected: State<Boolean> = derivedStateOf { bottomBarSvc.selectedTab == BottomBarSvc.BottomBarTab.Home }
    val categoriesBtnSelected: State<Boolean> = derivedStateOf { bottomBarSvc.selectedTab == BottomBarSvc.BottomBarTab.Categories }
    val browseBtnSelected: State<Boolean> = derivedStateOf { bottomBarSvc.selectedTab == BottomBarSvc.BottomBarTab.Browse }
    val myStudioBtnSelected: State<Boolean> = derivedStateOf { bottomBarSvc.selectedTab == BottomBarSvc.BottomBarTab.MyStudio }
    val spacesBtnSelected: State<Boolean> = derivedStateOf { bottomBarSvc.selectedTab == BottomBarSvc.BottomBarTab.Spaces }
    /**
     * Delegated with by, so callers read a plain Boolean rather than a State like the flags above.
     */
    val showFeaturedSpacesDot by derivedStateOf { bottomBarSvc.showFeaturedSpacesDot }

    fun onHomeButtonClick() = bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Home)
    fun onCategoriesButtonClick() = bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Categories)
    fun onBrowseButtonClick() = bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Browse)
    fun onMyStudioButtonClick() = bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.MyStudio)
    /**
     * Only the Spaces tab notifies the service before navigating; the other handlers just
     * navigate.
     */
    fun onSpacesButtonClick() {
        bottomBarSvc.featuredSpacesOpened()
        bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Spaces)
    }
}
