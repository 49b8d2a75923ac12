package com.solroro.studio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.standin.StandInServer
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.solroro.studio.solroroApp.SolroroAppScreen
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.time.Duration

/** Later starts of the app: HomeScreen once the subscribe screen was shown; an expired version blocks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LaterStartTest : AppStartTest() {

    @Test
    fun laterStartOpensHomeScreen() {
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("studio-start-later.png") { route().startsWith("HomeScreen") }
        assertTrue(route(), route().startsWith("HomeScreen"))
    }

    @Test
    fun expiredVersionShowsTheBlockingUpdateDialog() {
        server.setVersionStatus(expiredBelow = "99")
        val lines = start("studio-start-expired.png") { lines -> lines.any { "Update required" in it } }
        assertTrue(lines.toString(), lines.any { "Update required" in it })
        assertEquals(ScreenRoute.Splash.route, route())
    }
}

/**
 * A later start whose version check fails: the retry dialog, then HomeScreen once the server answers.
 * A class of its own (a JVM of its own): a third start in one JVM composes nothing here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class VersionCheckFailureTest : AppStartTest() {

    @Test
    fun failedVersionCheckShowsRetryThatGoesOn() {
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        server.setVersionCheckDown(true)
        val lines = start("studio-start-version-failed.png") { lines -> lines.any { "Retry" in it } }
        assertTrue(lines.toString(), lines.any { "Something went wrong" in it } && lines.any { "Retry" in it })
        assertEquals(ScreenRoute.Splash.route, route())

        server.setVersionCheckDown(false)
        tap("Retry")
        val after = waitFor({ route().startsWith("HomeScreen") })
        assertTrue(route(), route().startsWith("HomeScreen"))
        assertTrue(after.toString(), after.none { "Retry" in it })
    }
}
