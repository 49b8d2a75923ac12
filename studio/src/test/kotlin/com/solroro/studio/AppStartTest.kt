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
 * What the start tests share: the stand-in server serving the app config (test data: appconfig.json),
 * the install-time permissions, and a start of the MAIN/LAUNCHER activity that prints the text and the
 * controls of the screen it reaches and writes a screenshot beside test-classes. Each test class runs
 * in a JVM of its own (surefire), a process of the app's own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppStartTest {

    protected val server = StandInServer("studio")
    protected lateinit var activity: SolroroAppScreen
    private val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    @Before
    fun setUp() {
        // A device grants the manifest's install-time permissions before the app starts, Robolectric
        // none: they are granted here, before the (lazy) Application is made.
        shadowOf(object : ContextWrapper(null) { override fun getDeviceId() = Context.DEVICE_ID_DEFAULT })
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
        // Crashlytics' handler ends the JVM on an uncaught exception when no handler was before it
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("uncaught in $thread"); e.printStackTrace(); uncaught += e }
        RuntimeEnvironment.getApplication()
        server.putFile("appconfig_e1.dat", javaClass.getResource("/appconfig.json")!!.readBytes()).start()
    }

    @After
    fun stopServer() = server.stop()

    /** Launches the MAIN/LAUNCHER activity and runs the main looper until [done] (given the screen) or 30 s. */
    protected fun start(screenshot: String, done: (List<String>) -> Boolean): List<String> {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(SolroroStudioApp::class.java, app.javaClass)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        activity = Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup().get() as SolroroAppScreen
        // The splash ends when its animated WebP has played; Fresco decodes that in native code built
        // for Android devices only, so here the test plays the animation's end, as SplashView reports it.
        activity.viewModel.splashAnimationEnded()
        val root = activity.window.decorView
        val lines = waitFor(done)
        println("== ${info.name}: ${route()}, config loaded: ${GlobalContext.get().get<AppConfigSvc>().isInitialized()}")
        lines.forEach(::println)
        // target/ of the build: the parent of test-classes
        screenshot(root, File(File(javaClass.getResource("/appconfig.json")!!.toURI()).parentFile.parentFile, screenshot))
        uncaught.forEach { println("uncaught: $it") }
        return lines
    }

    /** Runs the main looper until [done] (given the screen) or [seconds], then 2 s more; returns the screen. */
    protected fun waitFor(done: (List<String>) -> Boolean = { false }, seconds: Int = 30): List<String> {
        val end = System.currentTimeMillis() + seconds * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        } while (!done(screen()) && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return screen()
    }

    /** The texts and controls of the screen shown, as "text: …" and "control: …" lines. */
    protected fun screen(root: View = activity.window.decorView) = mutableListOf<String>().also { describe(root, it) }

    /** The Compose nodes shown, depth first. */
    protected fun nodes(): List<SemanticsNode> = mutableListOf<SemanticsNode>().also { out ->
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun find(v: View) {
            if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(activity.window.decorView)
    }

    /** Clicks the first node that takes a click and whose text or label (or a child's) holds [label]; then waits. */
    protected fun click(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        fun SemanticsNode.says(): Boolean = listOfNotNull(config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).any { label in it } || children.any { it.says() }
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.says() }
            ?: throw AssertionError("no control \"$label\" on ${screen()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** Types [text] into the [index]th text field shown. */
    protected fun type(text: String, index: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        waitFor(seconds = 1)
    }

    protected fun route() = GlobalContext.get().get<NavigationSvc>().getActiveScreenRoute()

    private fun describe(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
        when {
            view is TextView && view.text.isNotBlank() ->
                out += "${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}: ${view.text}"
            view.isClickable && view !is ViewGroup ->
                out += "control ${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}"
        }
        if (view is RootForTest) describe(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }

    /** Compose content: each text, and each node that takes a click. */
    private fun describe(node: SemanticsNode, out: MutableList<String>) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val label = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        when {
            node.config.getOrNull(SemanticsActions.OnClick) != null -> out += "control: ${text ?: label ?: "(no label)"}"
            text != null -> out += "text: $text"
        }
        node.children.forEach { describe(it, out) }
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
