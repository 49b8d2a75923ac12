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
