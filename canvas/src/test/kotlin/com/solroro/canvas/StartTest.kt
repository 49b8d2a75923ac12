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
import com.solroro.canvas.View.Fragment.OnboardingFragment
import com.solroro.standin.StandInServer
import com.google.firebase.provider.FirebaseInitProvider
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
 * The program's start, as the README's start command runs it: the Application named in the
 * manifest, then the MAIN/LAUNCHER activity with the real classes, against the stand-in server
 * (stubs/server) serving the app config and the version check. Prints the text and the controls
 * of the first screen and writes a screenshot to target/canvas-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    private val server = StandInServer("canvas")
        .putFile("appconfig_e1.dat", """{"apiBaseUrl":"api.paintapp.example","general":{"defaultKitVersion":"k1"}}""")
        .putFile("kit/k1", """{"kit":{"version":"k1","product":"canvas","tubeSet":""}}""")

    @Before
    fun start() {
        server.start()
        // a device starts the manifest's FirebaseInitProvider before the app; Robolectric does not (robolectric#8461)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.solroro.canvas.firebaseinitprovider")
    }

    @After
    fun stopServer() = server.stop()

    /** First start of the process: the launcher shows only the animated logo (its WebP decoder is native: a device matter). */
    @Test
    fun launcherActivityShowsItsFirstScreen() {
        StartObject.wasStarted = false
        val activity = launch()
        val logo = activity.requireViewById<View>(R.id.animation_image_view)
        print(activity, "canvas-start.png")
        assertTrue("the logo is not shown", logo.isShown && logo.layoutParams.width > 0)
    }

    /** A later start of the process goes on once config and version check answer: MainActivity with onboarding on a first app start. */
    @Test
    fun laterStartOpensMainActivityWithOnboarding() {
        StartObject.wasStarted = true
        val welcome = launch()
        val next = waitFor { shadowOf(welcome).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor { main.findViewById<View>(R.id.player_view)?.takeIf { it.isShown } }
        print(main, "canvas-main.png")
        assertTrue("no onboarding", main.supportFragmentManager.findFragmentByTag(OnboardingFragment.TAG)?.isVisible == true)
        // the start button comes up when the third video ends
        assertEquals("Let's go", main.requireViewById<TextView>(R.id.btn_start).text.toString())
        assertEquals("k1", AppConfig.getKitVersion()) // from the config the stand-in served
    }

    /** The version check answering Expired shows the update prompt, whose button opens the store. */
    @Test
    fun expiredVersionShowsTheUpdatePrompt() {
        server.setVersionStatus(expiredBelow = "99")
        StartObject.wasStarted = true
        val welcome = launch()
        val box = waitFor { welcome.supportFragmentManager.findFragmentByTag(DialogBoxFragment.TAG)?.view?.takeIf { it.isShown } }
        print(welcome, "canvas-update.png")
        assertEquals("Update available", box.requireViewById<TextView>(R.id.title_text).text.toString())
        val button = box.requireViewById<ViewGroup>(R.id.buttons_container).getChildAt(0) as TextView
        assertEquals("Update", button.text.toString())
        button.performClick()
        assertEquals("market://details?id=${welcome.packageName}", waitFor { shadowOf(welcome).nextStartedActivity }.dataString)
    }

    /** A saved token logs in silently: the user's data and a fresh token come from the server. */
    @Test
    fun savedTokenLogsInSilently() {
        val token = server.addUser("ann@example.com")
        AppConfig.setToken(token)
        StartObject.wasStarted = true
        launch()
        assertEquals("ann@example.com", waitFor { AppConfig.userData?.email })
        assertTrue(AppConfig.getToken().let { it != "" && it != token })
    }

    private fun launch(): AppCompatActivity {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(SolroroApp::class.java, app.javaClass)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out AppCompatActivity>
        return Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup().get()
    }

    /** Runs the main looper while the network answers, until [get] gives a value (10 s at most). */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get() ?: throw AssertionError("timed out")
    }

    private fun print(activity: Activity, png: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = activity.window.decorView
        val lines = mutableListOf<String>()
        describe(root, lines)
        println("== ${activity.javaClass.name}")
        lines.forEach(::println)
        screenshot(root, File("target/$png"))
    }

    private fun describe(view: View, out: MutableList<String>) {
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
