/*
 * Drives the app from launch through the base class's start, which takes a screenshot name and a
 * condition to wait on and returns the screen's text lines; each test then checks route(). Setup
 * (a LocalDataSvc flag read through Koin's global context, or server state) comes before start, so
 * the first screen already sees it.
 */
package com.solroro.studio

import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Later starts of the app: HomeScreen once the subscribe screen was shown; an expired version blocks; a failed check retries. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LaterStartTest : AppStartTest() {

    @Test
    fun laterStartOpensHomeScreen() {
        // Written before start; without this flag a first start opens Intro, as StartTest shows.
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("studio-start-later.png") { route().startsWith("HomeScreen") }
        assertTrue(route(), route().startsWith("HomeScreen"))
    }

    @Test
    fun expiredVersionShowsTheBlockingUpdateDialog() {
        server.setVersionStatus(expiredBelow = "99")
        val lines = start("studio-start-expired.png") { lines -> lines.any { "Update required" in it } }
        assertTrue(lines.toString(), lines.any { "Update required" in it })
        // The route stays Splash: the blocking dialog keeps the app from going on to any later
        // screen.
        assertEquals(ScreenRoute.Splash.route, route())
    }

    /** A failed version check shows a retry, then HomeScreen once the server answers. */
    @Test
    fun failedVersionCheckShowsRetryThatGoesOn() {
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        server.setVersionCheckDown(true)
        val lines = start("studio-start-version-failed.png") { lines -> lines.any { "Retry" in it } }
        assertTrue(lines.toString(), lines.any { "Something went wrong" in it } && lines.any { "Retry" in it })
        assertEquals(ScreenRoute.Splash.route, route())

        // The server answers again before the tap, so the retried check succeeds; in this test's
        // order, the recovery needs it back up before Retry is pressed.
        server.setVersionCheckDown(false)
        tap("Retry")
        val after = waitFor({ route().startsWith("HomeScreen") })
        assertTrue(route(), route().startsWith("HomeScreen"))
        assertTrue(after.toString(), after.none { "Retry" in it })
    }
}
