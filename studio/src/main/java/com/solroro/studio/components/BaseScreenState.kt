package com.solroro.studio.components

import androidx.compose.ui.unit.dp
import com.solroro.studio.services.BottomBarSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Represents the state of the base screen layout, providing methods to manage
 * scroll-related visual effects and bottom bar content.
 */
class BaseScreenState : KoinComponent {

    companion object {
        /**
         * Scroll distance over which scroll-driven background effects change visibility.
         */
        val backgroundVisibilityScrollDistance = 80.dp
    }

    /**
     * Resolved lazily through Koin, so the service must be registered before any setter is first
     * called.
     */
    private val bottomBarSvc: BottomBarSvc by inject()

    /**
     * Sets whether the gradient background of the bottom bar should be enabled.
     * @param enabled True to enable the gradient background, false to disable.
     */
    fun setBottomBarGradientBackgroundEnabled(enabled: Boolean) {
        bottomBarSvc.showGradientBackground = enabled
    }

    /**
     * Sets whether the bottom bar should be visible.
     * @param enabled True to show the bottom bar, false to hide it.
     */
    fun setBottomBarEnabled(enabled: Boolean) {
        bottomBarSvc.showBottomBar.value = enabled
    }

    /**
     * Sets the currently selected tab in the bottom bar.
     * This updates the bottom bar service only if the provided tab is different from the current one.
     * @param selectedTab The [BottomBarSvc.BottomBarTab] to set as selected. If null, no change is made.
     */
    fun setBottomBarSelectedTab(selectedTab: BottomBarSvc.BottomBarTab?) {
        // The equality check avoids writing the same tab again, which could trigger needless
        // updates for observers of the selection; null leaves the current tab as it is.
        if (selectedTab != null && bottomBarSvc.selectedTab != selectedTab) {
            bottomBarSvc.selectedTab = selectedTab
        }
    }
}
