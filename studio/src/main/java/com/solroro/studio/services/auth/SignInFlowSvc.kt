package com.solroro.studio.services.auth

import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.screens.login.model.LoginNavParams
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Opens the login screen and reports back when the login succeeds.
 *
 * How to use it:
 * - Call [start] to open the login screen.
 * - The screen is popped when [onLoginSuccess] or [onLoginCancelled] is called.
 * - On a successful login, the [onEnd] callback is invoked once.
 * */
class SignInFlowSvc : KoinComponent {
    /**
     * Holds at most one pending callback; a second start before success replaces the first, which
     * is then never called.
     */
    private var onEnd: (() -> Unit)? = null

    private val navigationSvc: NavigationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()

    fun start(
        params: LoginNavParams = LoginNavParams(null),
        onEnd: () -> Unit,
    ) {
        // Stored before navigating, so a login that completes during navigate still finds the
        // callback.
        this.onEnd = onEnd
        navigationSvc.navigate(ScreenRoute.Login, params)
    }

    fun onLoginSuccess() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_login.screen_login_close(true))
        analyticsSvc.log(CPXAnalyticsEvent.screen_login.login())

        // Pops up to and including the Login route, removing the login screen itself.
        navigationSvc.pop(ScreenRoute.Destination(ScreenRoute.Login.route), true)
        // Cleared after the call so a repeated success does not run the callback twice.
        onEnd?.invoke()
        onEnd = null
    }

    /**
     * The callback stays stored on cancel, so a later success without a new start still runs it.
     */
    fun onLoginCancelled() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_login.screen_login_close(false))
        navigationSvc.pop(ScreenRoute.Destination(ScreenRoute.Login.route), true)
    }
}
