/*
 * Routes a request to open the art-tools discount screen. Members go straight there through the
 * navigation service. Everyone else gets a two-button dialog whose yellow action starts the
 * subscribe flow, tagged with the discount referrer. The collaborating services are resolved
 * through Koin injection.
 */
package com.solroro.studio.services

import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Reusable navigation flows that stitch together other services (e.g. the "Art Tools Discounts"
 * gate that prompts non-members to subscribe).
 */
class NavigationHelperSvc : KoinComponent {
    /**
     * Each service is injected lazily by Koin, so it is resolved on first use rather than at
     * construction.
     */
    val authenticationSvc: AuthenticationSvc by inject()
    val subscribeFlowSvc: SubscribeFlowSvc by inject()
    val navigationSvc: NavigationSvc by inject()
    val dialogBoxSvc: DialogBoxSvc by inject()

    /**
     * onSubscribed runs only from the subscribe flow's callback; members who navigate directly
     * never trigger it.
     */
    fun tryOpenDiscountScreen(onSubscribed: () -> Unit) {
        if (authenticationSvc.isMembershipActive()) {
            navigationSvc.navigate(ScreenRoute.ArtToolsDiscounts)
            // Returning here keeps members from also seeing the subscribe dialog.
            return
        }

        // The cancel button carries no action of its own.
        dialogBoxSvc.showRegularDialogBox(
            title = "MembersProjectDialogBoxTitle".localized(),
            body = "MembersProjectDialogBoxDescriptionTitle".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                ),
                DialogBoxButtonModel(
                    text = "MembersProjectDialogBoxPositiveAction".localized,
                    color = DialogBoxButtonColor.Yellow,
                    action = {
                        subscribeFlowSvc.start(SubscribeFlowStartReferrer.Discount, {
                            onSubscribed()
                        })
                    },
                ),
            ),
        )
    }
}
