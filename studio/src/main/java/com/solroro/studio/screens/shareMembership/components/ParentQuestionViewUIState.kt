/*
 * Supplies ParentQuestionView's footer, pulling its services from Koin, and opens tapped footer
 * links in the app's WebView screen.
 */
package com.solroro.studio.screens.shareMembership.components

import android.net.Uri
import android.text.Spanned
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ParentQuestionViewUIState: KoinComponent {
    val appConfigSvc: AppConfigSvc by inject()
    val navigationSvc: NavigationSvc by inject()

    /**
     * Built once at construction by filling the localized footer string with the privacy policy
     * URL, so later config changes aren't picked up.
     */
    val footerText: Spanned = "ShareMembershipKidConfirmationFooter".localized(
        appConfigSvc.privacyPolicyUrl()
    )

    fun onUrlClick(url: Uri) {
        navigationSvc.navigate(ScreenRoute.WebView.createDestination(url))
    }
}
