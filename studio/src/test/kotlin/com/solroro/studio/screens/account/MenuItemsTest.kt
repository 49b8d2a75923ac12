package com.solroro.studio.screens.account

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The main menu: its items open what they name (terms in the web view, join event, advanced settings); log out. */
class MenuItemsTest : AccountTest() {

    private fun webView(v: View = activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun itemsOpenWhatTheyName() {
        laterStart("ida@example.com")
        openMenu()
        tap("Menu item terms") { route() == ScreenRoute.WebView.route }
        assertEquals(ScreenRoute.WebView.route, route())
        waitFor({ webView() != null }, 5)
        assertEquals("https://site.artsvc.example/terms", shadowOf(webView()!!).lastLoadedUrl)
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
        tap("Keep them") { !shows("Menu item advanced settings log out") }
        assertFalse(svc<AuthenticationSvc>().isUserLoggedIn())
        // the advanced settings close on the main menu
        assertFalse(shows("Menu item advanced settings log out"))
        assertTrue(shows("Menu item terms"))
    }
}
