package com.solroro.studio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.standin.StandInServer
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import android.os.SystemClock
import android.view.MotionEvent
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.android.controller.ActivityController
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
    protected lateinit var controller: ActivityController<out Activity>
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
        resumeComposeDispatcher()
        server.putFile("appconfig_e1.dat", javaClass.getResource("/appconfig.json")!!.readBytes())
        // the feeds that home reads at each start (appconfig.json catFeeds); a test may add its own under these ids
        for (id in listOf("home", "categories", "discounts", "000000000000000000000000"))
            server.addFeed("""{"id":"$id","name":"$id","protected":false,"feedItems":[]}""")
        server.start()
    }

    /** Stops the server; the next test starts the Application afresh (its services, Koin, end with this one). */
    @After
    fun stopServer() {
        server.stop()
        RuntimeEnvironment.getApplication().onTerminate()
    }

    /**
     * Compose's main-thread dispatcher (AndroidUiDispatcher.Main) is made once a JVM; a message it posted during the
     * last test went with Robolectric's reset of the main looper, and its "scheduled" flags stay set, so it would post
     * no more: nothing would recompose in this test. The flags are cleared here; its queued tasks run at the next post.
     */
    private fun resumeComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }

    /** The device is online, as Coil asks before it fetches an image (Robolectric's networks have no internet capability). */
    protected fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, capabilities) }
    }

    protected inline fun <reified T : Any> svc(): T = GlobalContext.get().get()

    /** A user the server knows, with the session the app saved at its last login. */
    protected fun signedIn(email: String, member: Boolean = false, roles: List<String> = listOf("User")): String {
        val token = server.addUser(email, member, roles)
        svc<LocalDataSvc>().saveObject(LocalDataKey.AuthTokenModel, AuthenticationSvc.AuthTokenModel(token, null))
        return token
    }

    /** Launches the MAIN/LAUNCHER activity and runs the main looper until [done] (given the screen) or 30 s. */
    protected fun start(screenshot: String, done: (List<String>) -> Boolean): List<String> {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(SolroroStudioApp::class.java, app.javaClass)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        controller = Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup()
        activity = controller.get() as SolroroAppScreen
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
            drawWindows()
            Thread.sleep(10)
        } while (!done(screen()) && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        drawWindows()
        return screen()
    }

    private var frame: Bitmap? = null

    /** Draws every window, as a device does each frame: Compose lays out and places its Android views when drawn. */
    private fun drawWindows() = windows().filter { it.width > 0 && it.height > 0 }.forEach { root ->
        val bitmap = frame?.takeIf { it.width >= root.width && it.height >= root.height }
            ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { frame = it }
        root.draw(android.graphics.Canvas(bitmap))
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

    /** Clicks the innermost node that takes a click and whose text or label (or a child's) holds [label]; then waits. */
    protected fun click(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        fun SemanticsNode.says(): Boolean = listOfNotNull(config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).any { label in it } || children.any { it.says() }
        val hits = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.says() }
        fun SemanticsNode.holds(other: SemanticsNode): Boolean = other.parent.let { it != null && (it.id == id || holds(it)) }
        val node = hits.firstOrNull { outer -> hits.none { it.id != outer.id && outer.holds(it) } }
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

    protected fun back(then: (List<String>) -> Boolean = { false }): List<String> {
        activity.onBackPressedDispatcher.onBackPressed()
        return waitFor(then, 10)
    }

    protected fun shows(text: String, lines: List<String> = everything()) = lines.any { text in it }

    /** The texts of every window shown (dialogs included). */
    protected fun everything(): List<String> = windows().flatMap { screen(it) }

    /**
     * Taps (a finger down and up, as most buttons here take taps by pointer input, not click actions) the last
     * text that is [label] (else holds it), a Compose text or an Android TextView, in the topmost window showing it.
     */
    protected fun tap(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        val (root, at) = find { it == label } ?: find { label in it } ?: throw AssertionError("no \"$label\" on ${everything()}")
        touch(root, at.first, at.second)
        return waitFor(then, 10)
    }

    /** The topmost window with a text that [match]es, and the centre of the last such text in it. */
    private fun find(match: (String) -> Boolean): Pair<View, Pair<Float, Float>>? {
        for (root in windows().reversed()) {
            val hits = mutableListOf<Pair<Float, Float>>()
            fun walk(n: SemanticsNode) {
                val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                if (text != null && match(text)) n.boundsInWindow.center.let { hits += it.x to it.y }
                n.children.forEach(::walk)
            }
            fun look(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && match(v.text.toString()))
                    IntArray(2).also { v.getLocationInWindow(it) }.let { hits += it[0] + v.width / 2f to it[1] + v.height / 2f }
                if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
                if (v is ViewGroup) for (i in 0 until v.childCount) look(v.getChildAt(i))
            }
            look(root)
            hits.lastOrNull()?.let { return root to it }
        }
        return null
    }

    /** A finger on the last text that is [label] pulls its list down by 600 dp and lets go (pull to refresh); then waits for [then]. */
    protected fun pullDown(label: String, then: (List<String>) -> Boolean): List<String> {
        val (root, at) = find { it == label } ?: throw AssertionError("no \"$label\" on ${everything()}")
        val (x, y) = at
        val step = 30 * activity.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, MotionEvent.ACTION_MOVE, x, y + i * step, 0))
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * 21, MotionEvent.ACTION_UP, x, y + 20 * step, 0))
        return waitFor(then, 5)
    }

    /** Scrolls the lazy list shown to [index], as a swipe would. */
    protected fun scrollTo(index: Int) {
        val list = nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        waitFor(seconds = 2)
    }

    /** Scrolls near the end of a list's first page (20 rows), then to row 24 until [text] shows, for up to 20 s. */
    protected fun scrollToTheNextPageUntil(text: String) {
        scrollTo(19)
        val end = System.currentTimeMillis() + 20_000
        while (!shows(text) && System.currentTimeMillis() < end) {
            runCatching { scrollTo(24) }
            waitFor(seconds = 1)
        }
    }

    protected fun touch(root: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The root views of the windows shown, bottom first. */
    protected fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (views.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList().filter { it.isAttachedToWindow }
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(activity.window.decorView)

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
