package com.solroro.canvas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.StartObject
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.OnboardingFragment
import com.solroro.standin.StandInServer
import com.google.firebase.provider.FirebaseInitProvider
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imageformat.DefaultImageFormats
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.core.NativeCodeSetup
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.decoder.ImageDecoderConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * What the canvas tests share: the stand-in server (stubs/server) serving the app config (kit k1),
 * the Firebase start a device makes, a launch of the MAIN/LAUNCHER activity with the real classes,
 * and a print of a screen's texts and controls with a screenshot in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class CanvasTest {

    protected val server = StandInServer("canvas")
        .putFile("appconfig_e1.dat", """{"apiBaseUrl":"api.paintapp.example","general":{"defaultKitVersion":"k1"}}""")
        .putFile("kit/k1", """{"kit":{"version":"k1","product":"canvas","tubeSet":""}}""")

    @Before
    fun start() {
        server.start()
        // a device starts the manifest's FirebaseInitProvider before the app; Robolectric does not (robolectric#8461)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.solroro.canvas.firebaseinitprovider")
        javaImagePipeline()
    }

    /**
     * Fresco's native image pipeline (libimagepipeline) is not on the JVM: without this its loader
     * thread dies on an UnsatisfiedLinkError, which Crashlytics' handler turns into System.exit. Here
     * Fresco starts again with Java memory chunks and decoders, and an animated WebP (decoded only by
     * native code) fails as a load does instead of killing the JVM; a background thread's exception is printed.
     */
    private fun javaImagePipeline() {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}"); e.printStackTrace() }
        val app = RuntimeEnvironment.getApplication()
        NativeCodeSetup.setUseNativeCode(false)
        Fresco.shutDown()
        val noAnimatedWebp = ImageDecoder { _, _, _, _ -> throw UnsupportedOperationException("animated WebP needs Fresco's native code") }
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageDecoderConfig(ImageDecoderConfig.Builder().overrideDecoder(DefaultImageFormats.WEBP_ANIMATED, noAnimatedWebp).build()).build())
    }

    /** Runs the main looper for a while (animations, posted work). */
    fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A later start to MainActivity once its home feed shows items. */
    protected fun openFeed(): MainActivity {
        val main = openMain()
        waitFor { Seeds.topFeed(main)?.takeIf { it.adapter.items.isNotEmpty() } }
        return main
    }

    /** Taps the home feed's item [name] and returns the experience page it opens. */
    protected fun openPage(main: MainActivity, name: String): ExpPageFragment {
        Seeds.tapItem(Seeds.topFeed(main)!!, name, ::idle)
        return waitFor { (main.supportFragmentManager.fragments.lastOrNull { it.tag == ExpPageFragment.TAG } as? ExpPageFragment)?.takeIf { it.isResumed } }
    }

    /**
     * Stops the server and closes the windows the test left open: a traversal that work still running asks of one
     * would otherwise run while Robolectric sets up the next test's Application (not there yet), and fail that test.
     */
    @After
    fun stopServer() {
        server.stop()
        val global = Class.forName("android.view.WindowManagerGlobal")
        val manager = global.getMethod("getInstance").invoke(null)
        val remove = global.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
        @Suppress("UNCHECKED_CAST")
        (global.getDeclaredField("mViews").apply { isAccessible = true }.get(manager) as List<View>).toList()
            .forEach { runCatching { remove.invoke(manager, it, true) } }
    }

    /** A later start of the process, as the launcher makes it, through config and version check to MainActivity. */
    protected fun openMain(): MainActivity {
        StartObject.wasStarted = true
        val welcome = launch()
        val next = waitFor { shadowOf(welcome).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    protected fun launch(): AppCompatActivity {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(SolroroApp::class.java, app.javaClass)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out AppCompatActivity>
        return Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup().get()
    }

    /** Runs the main looper while the network answers, until [get] gives a value (10 s at most). */
    protected fun <T> waitFor(get: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get() ?: throw AssertionError("timed out")
    }

    protected fun print(activity: Activity, png: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = activity.window.decorView
        val lines = mutableListOf<String>()
        describe(root, lines)
        println("== ${activity.javaClass.name}")
        lines.forEach(::println)
        screenshot(root, File("target/$png"))
    }

    protected fun describe(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
        when {
            view is TextView && view.text.isNotBlank() ->
                out += "${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}: ${view.text}"
            view.isClickable && view !is ViewGroup ->
                out += "control ${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}"
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }

    private fun screenshot(root: View, file: File) {
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
