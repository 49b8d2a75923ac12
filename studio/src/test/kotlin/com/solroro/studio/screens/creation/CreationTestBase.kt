package com.solroro.studio.screens.creation

import android.graphics.Bitmap
import android.graphics.Canvas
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
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imageformat.DefaultImageFormats
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.core.NativeCodeSetup
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.decoder.ImageDecoderConfig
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
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * What the creation tests share: an experience with a lesson (12 s intro) and two gallery artworks served by the
 * stand-in server, a later start (HomeScreen), its experience page and start button, and the parts a device gives.
 */
abstract class CreationTestBase : AppStartTest() {

    /**
     * Fresco's native image pipeline (libimagepipeline) is not on the JVM. The app's onCreate starts Fresco with native
     * code, then, when the library can't load, again with it off; but Fresco keeps the ImagePipeline it made at the first
     * start in a static field (ImagePipelineFactory.sImagePipeline) that a restart doesn't clear, so every load still
     * goes through native memory chunks and dies on the loader thread (a device has the library). Here, after the
     * Application's start, that pipeline is dropped and Fresco starts again with Java memory chunks and decoders and
     * native code off, the app's settings otherwise; an animated WebP (decoded only by native code) fails as a load does.
     */
    @Before
    fun javaImagePipeline() {
        val app = RuntimeEnvironment.getApplication()
        NativeCodeSetup.setUseNativeCode(false)
        Fresco.shutDown()
        ImagePipelineFactory::class.java.getDeclaredField("sImagePipeline").apply { isAccessible = true }.set(null, null)
        val noAnimatedWebp = ImageDecoder { _, _, _, _ -> throw UnsupportedOperationException("animated WebP needs Fresco's native code") }
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setDiskCacheEnabled(true).setDownsampleEnabled(true).setResizeAndRotateEnabledForNetwork(true)
            .setImageDecoderConfig(ImageDecoderConfig.Builder().overrideDecoder(DefaultImageFormats.WEBP_ANIMATED, noAnimatedWebp).build()).build(),
            null, false)
    }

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
               "instructor":{"id":"i1","name":"Ann Painter","avatar":"https://media.example/ann.png"},"description":"Paint sunflowers",
               "sessions":[{"id":"s1","introDuration":12,"video":{"duration":600,"url":"https://media.example/lesson.mp4"}}],
               "images":[
                 {"id":"g1","name":"Rose","artwork":"https://media.example/g1.png",
                  "layers":[{"name":"Outline","url":"https://media.example/g1-outline.png"},{"name":"Shades","url":"https://media.example/g1-shades.png"}]},
                 {"id":"g2","name":"Vase","artwork":"https://media.example/g2.png","layers":[{"name":"Outline","url":"https://media.example/g2-outline.png"}]}]}"""
        )
        listOf("ann.png" to Color.GREEN, "g1.png" to Color.RED, "g1-outline.png" to Color.BLACK, "g1-shades.png" to Color.GRAY, "g2.png" to Color.BLUE,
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
        online()
        start("creation-home.png") { route().startsWith("HomeScreen") }
        GlobalContext.get().get<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.ExpFeed))
        // the page's content shows once the instructor's avatar has loaded (ExpPageViewModel.loadPage)
        waitFor({ drawn(); shows("Exp page start") })
        press("Exp page start") { done() }
        if (!done()) {
            drawn("creation-exp-page.png")
            throw AssertionError("the start button led to ${route()}: ${everything()}")
        }
    }

    /** A creation started from the experience page, its lesson loaded, on the artwork tab (the gallery's "Rose" shown). */
    protected fun openSelector(member: Boolean? = null) {
        startExperience(member = member) { route().startsWith("Creation") }
        lessonLoaded()
        press("Creation artwork tab") { l -> shows("Rose", l) }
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

    /** The view model of type [T] that a screen's composition made (the newest screen first); waits up to 10 s for it. */
    protected inline fun <reified T : ViewModel> vm(): T = viewModelOf(T::class.java)

    fun <T : ViewModel> viewModelOf(type: Class<T>): T {
        val field = NavigationSvc::class.java.getDeclaredField("navController").apply { isAccessible = true }
        val nav = field.get(GlobalContext.get().get<NavigationSvc>()) as NavHostController
        fun find(): T? = nav.currentBackStack.value.reversed().firstNotNullOfOrNull { entry ->
            entry.viewModelStore.keys().firstNotNullOfOrNull { key -> entry.viewModelStore[key]?.takeIf(type::isInstance)?.let(type::cast) }
        }
        waitFor({ drawn(); find() != null }, 10)
        return find() ?: throw AssertionError("no ${type.simpleName} on ${route()}: ${everything()}")
    }

    /** Draws every window once, as a device does each frame: Compose lays out its Android views (dialog texts) when drawn. */
    protected fun drawn(png: String? = null) {
        windows().filter { it.width > 0 && it.height > 0 }.forEach { root ->
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            if (png != null) File(File(javaClass.getResource("/appconfig.json")!!.toURI()).parentFile.parentFile, png)
                .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The lesson video's size and length, as the player reports them once it has decoded the first frame: the
     * decoders are native, device-only code, so here the test gives that report.
     */
    protected fun lessonLoaded() {
        vm<CreationViewModel>().onVideoLoaded(Size(1920f, 1080f), 600_000L)
        waitFor({ drawn(); shows("Creation artwork tab") }, 5)
    }

    /**
     * Presses the control showing [label] with a finger (a clickable ancestor of the text may be a container that does
     * nothing, and most buttons here read pointer input); each waiting round draws, as a device's frames do: Compose lays
     * out new content (lazy grids, dialog texts, entering buttons) when drawn. Waits for [then].
     */
    protected fun press(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        drawn()
        tap(label) { drawn(); then(everything()) }
        drawn()
        return everything()
    }
}
