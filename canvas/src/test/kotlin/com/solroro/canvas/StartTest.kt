package com.solroro.canvas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * manifest, then the MAIN/LAUNCHER activity with the real classes. Prints the text and the
 * controls of the first screen and writes a screenshot to target/canvas-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherActivityShowsItsFirstScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(SolroroApp::class.java, app.javaClass)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val root = activity.window.decorView
        val lines = mutableListOf<String>()
        describe(root, lines)
        println("== ${info.name}")
        lines.forEach(::println)
        screenshot(root, File("target/canvas-start.png"))
        assertTrue("the first screen shows nothing", lines.isNotEmpty())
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
