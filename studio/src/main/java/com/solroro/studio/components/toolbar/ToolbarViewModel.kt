/*
 * Routes toolbar button presses to app services: the help item starts intercomSvc, and any item
 * flagged popByDefault pops the navigation stack through navigationSvc. Both services are injected
 * lazily through Koin.
 */
package com.solroro.studio.components.toolbar

import androidx.lifecycle.ViewModel
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.NavigationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ToolbarViewModel : ViewModel(), KoinComponent {
    private val navigationSvc: NavigationSvc by inject()
    private val intercomSvc: IntercomSvc by inject()

    /**
     * Read once at construction, which also resolves navigationSvc at that point; later changes to
     * the navigation stack do not update this value.
     */
    val canPop: Boolean = navigationSvc.canPop

    private fun handleBackBtn() {
        navigationSvc.pop()
    }

    private fun handleHelpButton() {
        intercomSvc.startIntercom()
    }

    fun handleBtnClick(config: ToolbarItemConfig) {
        if (config == ToolbarItemConfig.help) {
            handleHelpButton()
        }
        // Checked independently of the help check, so a help config with popByDefault set both
        // starts intercomSvc and pops.
        if (config.popByDefault) {
            handleBackBtn()
        }
    }
}
