package com.solroro.studio

import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The program's start, as the README's start command runs it: the Application named in the
 * manifest, then the MAIN/LAUNCHER activity with the real classes, against the stand-in server.
 * A first start of the app opens Intro. Writes target/studio-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest : AppStartTest() {

    @Test
    fun launcherActivityShowsItsFirstScreen() {
        val lines = start("studio-start.png") { route() == ScreenRoute.Intro.route }
        assertEquals(ScreenRoute.Intro.route, route())
        assertTrue("the first screen shows nothing", lines.isNotEmpty())
    }
}
