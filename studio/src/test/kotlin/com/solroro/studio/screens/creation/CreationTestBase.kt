package com.solroro.studio.screens.creation

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import com.solroro.studio.AppStartTest
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * What the creation tests share: an experience with a lesson (12 s intro) and two gallery artworks served by the
 * stand-in server, a later start (HomeScreen), its experience page and start button, and the parts a device gives.
 */
abstract class CreationTestBase : AppStartTest() {

    protected fun local() = GlobalContext.get().get<LocalDataSvc>()

    protected fun png(color: Int, subject: Int = color, size: Int = 64): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            eraseColor(color)
            for (x in size / 4 until size * 3 / 4) for (y in size / 4 until size * 3 / 4) setPixel(x, y, subject)
        }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    protected fun seed(personalPhotoAccessLevel: Int = 0) {
        server.addExperience(
            """{"id":"e1","name":"Sunflowers","accessLevel":0,"status":1,"isLive":false,"publishDate":"2024-05-01T10:00:00Z",
               "personalPhotoAccessLevel":$personalPhotoAccessLevel,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/e1.png"}},
               "instructor":{"id":"i1","name":"Ann Painter"},"description":"Paint sunflowers",
               "sessions":[{"id":"s1","introDuration":12,"video":{"duration":600,"url":"https://media.example/lesson.mp4"}}],
               "images":[
                 {"id":"g1","name":"Rose","artwork":"https://media.example/g1.png",
                  "layers":[{"name":"Outline","url":"https://media.example/g1-outline.png"},{"name":"Shades","url":"https://media.example/g1-shades.png"}]},
                 {"id":"g2","name":"Vase","artwork":"https://media.example/g2.png","layers":[{"name":"Outline","url":"https://media.example/g2-outline.png"}]}]}"""
        )
        listOf("g1.png" to Color.RED, "g1-outline.png" to Color.BLACK, "g1-shades.png" to Color.GRAY, "g2.png" to Color.BLUE,
            "g2-outline.png" to Color.BLACK).forEach { (name, color) -> server.putFile(name, png(color)) }
        // the lesson is served (a missing file has the player retry for ever); its frames are never decoded here
        server.putFile("lesson.mp4", ByteArray(1024))
    }

    /** A later start, then the experience page and its start button; [popupsSeen] skips the tips and the smart-trace choice (off). */
    protected fun startExperience(popupsSeen: Boolean = true, member: Boolean? = null, done: () -> Boolean) {
        local().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        if (popupsSeen) listOf(LocalDataKey.PreCreationPopupShowed, LocalDataKey.SmartTraceOnPopupShowed, LocalDataKey.WasSmartTraceModeInitialized)
            .forEach { local().saveBoolean(it, true) }
        if (member != null) signedIn("ann@example.com", member)
        start("creation-home.png") { route().startsWith("HomeScreen") }
        GlobalContext.get().get<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.ExpFeed))
        waitFor({ l -> l.any { "Exp page start" in it } })
        press("Exp page start") { done() }
    }

    protected fun <T> onMain(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        val end = System.currentTimeMillis() + 30_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        return job.getCompleted()
    }

    /** The view model of type [T] that the current screen's composition holds. */
    protected inline fun <reified T : ViewModel> vm(): T {
        val field = NavigationSvc::class.java.getDeclaredField("navController").apply { isAccessible = true }
        val nav = field.get(GlobalContext.get().get<NavigationSvc>()) as NavHostController
        return ViewModelProvider(nav.currentBackStackEntry!!)[T::class.java]
    }

    /**
     * The lesson video's size and length, as the player reports them once it has decoded the first frame: the
     * decoders are native, device-only code, so here the test gives that report.
     */
    protected fun lessonLoaded() {
        vm<CreationViewModel>().onVideoLoaded(Size(1920f, 1080f), 600_000L)
        waitFor({ l -> l.any { "Creation artwork tab" in it } }, 5)
    }

    /** Presses the control showing [label]: a click where it takes one, else a tap (gesture buttons); then waits for [then]. */
    protected fun press(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        fun SemanticsNode.says(): Boolean = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.contains(label) == true ||
            children.any { it.says() }
        if (nodes().any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.says() }) return click(label, then)
        return tap(label, then)
    }
}
