/*
 * Checks what the main menu's items lead to and the account actions under its advanced settings.
 * Each test starts signed in as its own user. It taps items and waits on either the navigation
 * route or the shown texts, then checks the result in the local services or on the test server.
 * The last test flips two saved settings and sets both back so later tests see the defaults.
 */
package com.solroro.studio.screens.account

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The main menu: its items open what they name (terms in the web view, join event, advanced settings); log out;
 * delete the account; the timelapse-recording toggle and an admin's dev/prod switch.
 */
class MenuItemsTest : AccountTest() {

    /**
     * Searches the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private fun webView(v: View = activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun itemsOpenWhatTheyName() {
        laterStart("ida@example.com")
        openMenu()
        tap("Menu item terms") { route() == ScreenRoute.WebView.route }
        assertEquals(ScreenRoute.WebView.route, route())
        waitFor({ webView() != null }, 5)
        // Robolectric's shadow records the URL the web view was last asked to load.
        assertEquals("https://site.artsvc.example/terms", shadowOf(webView()!!).lastLoadedUrl)
        // Back returns to the menu; the wait ends once the join event item shows again.
        back { shows("Menu item join event") }
        tap("Menu item join event") { route() == ScreenRoute.JoinEvent.route }
        assertEquals(ScreenRoute.JoinEvent.route, route())
        assertTrue(shows("Enter event code"))
        back { shows("Menu item advanced settings") }
        tap("Menu item advanced settings") { shows("Menu item advanced settings log out") }
        assertTrue(shows("Menu item advanced settings delete account"))
    }

    @Test
    fun logOut() {
        laterStart("lou@example.com")
        openMenu()
        tap("Menu item advanced settings") { shows("Menu item advanced settings log out") }
        tap("Menu item advanced settings log out") { shows("Keep them") }
        // Choosing Keep them ends the logout; the wait ends when the advanced settings close.
        tap("Keep them") { !shows("Menu item advanced settings log out") }
        assertFalse(svc<AuthenticationSvc>().isUserLoggedIn())
        // the advanced settings close on the main menu
        assertFalse(shows("Menu item advanced settings log out"))
        assertTrue(shows("Menu item terms"))
    }

    @Test
    fun deleteAccount() {
        laterStart("dee@example.com")
        openMenu()
        tap("Menu item advanced settings") { shows("Menu item advanced settings delete account") }
        tap("Menu item advanced settings delete account") { shows("Delete account?") }
        // Confirming the dialog should log the user out.
        tap("Delete") { !svc<AuthenticationSvc>().isUserLoggedIn() }
        assertFalse(svc<AuthenticationSvc>().isUserLoggedIn())
        // The account is gone from the server, not only signed out locally.
        assertTrue(server.users.values.none { it.email == "dee@example.com" })
        waitFor({ shows("Menu item terms") }, 5)
        assertFalse(shows("Menu item advanced settings delete account"))
    }

    /** Both switch back at the end: their labels live as long as the JVM. */
    @Test
    fun timelapseToggleAndDevProdSwitch() {
        // Signs in with the listed roles instead of using laterStart, which the admin dev/prod
        // switch here relies on.
        signedIn("sue@example.com", roles = listOf("User", "app:su"))
        // Marks the subscribe screen as seen before start, which then waits for a route beginning
        // HomeScreen.
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("account-admin.png") { route().startsWith("HomeScreen") }
        openMenu()
        // timelapse recording: a saved setting the AR camera view reads
        tap("Menu item disable time lapse") { shows("Menu item enable time lapse") }
        // The default is true, the opposite of the expected value, so this passes only if false
        // was actually saved.
        assertFalse(svc<LocalDataSvc>().getBoolean(LocalDataKey.TimelapseEnabled, true))
        tap("Menu item enable time lapse") { shows("Menu item disable time lapse") }
        // Likewise, a default of false means only a saved true passes.
        assertTrue(svc<LocalDataSvc>().getBoolean(LocalDataKey.TimelapseEnabled, false))
        // dev/prod: a saved setting, and the app config loaded again from the environment's host
        fun lastConfig() = synchronized(server) { server.served.last { it.endsWith("/appconfig_e1.dat") } }
        tap("Menu item advanced settings") { shows("Menu item advanced settings switch to dev") }
        tap("Menu item advanced settings switch to dev") { shows("Menu item advanced settings switch to prod") }
        assertTrue(svc<AppConfigSvc>().isDevEnvironment)
        assertTrue(svc<LocalDataSvc>().getBoolean(LocalDataKey.IsDevEnvironment, false))
        // Switching to dev loads the config again from the dev host.
        assertEquals("site.dev.artsvc.example/appconfig_e1.dat", lastConfig())
        tap("Menu item advanced settings switch to prod") { shows("Menu item advanced settings switch to dev") }
        assertFalse(svc<AppConfigSvc>().isDevEnvironment)
        // Switching back ends on prod, so the saved setting and the loaded config are left as they
        // were at the start.
        assertEquals("site.artsvc.example/appconfig_e1.dat", lastConfig())
    }
}
