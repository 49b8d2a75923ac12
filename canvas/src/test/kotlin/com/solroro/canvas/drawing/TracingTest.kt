package com.solroro.canvas.drawing

import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.TracingFragment
import com.solroro.canvas.View.Layout.ARControllerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The tracing screen, cube by cube: the server assigns a cube, the AR screen opens on it with the
 * drawer's detection settings, and Done reports the cube traced. The Done button slides into view
 * once the marker detector recognizes the canvas; the camera stand-in has no device and gives no
 * frames (and the native stand-in finds no marker), so the test presses it where it waits.
 * Also the two ways past outlining: skipping it from the menu, and learning to trace on the tracing stage.
 */
class TracingTest : ProjectFlowTest() {

    /** The tracing screen, once its deck has loaded and the server has assigned a cube (12 s). */
    private fun MainActivity.tracingScreen(): TracingFragment {
        val tracing = shown<TracingFragment>(TracingFragment.TAG)
        repeat(12) { idle(1000) }
        return tracing
    }

    private fun openAr(tracing: TracingFragment, index: Int): ARControllerView {
        val cube = waitFor { tracing.cubesSetView.cubesArr.getOrNull(index)?.takeIf { it.isActive && it.hasOnClickListeners() && !tracing.cubesSetView.isCubeAnimated } }
        cube.performClick()
        val ar = waitFor { tracing.arView?.takeIf { it.cameraView != null && it.isAttachedToWindow } }
        idle(1500)
        return ar
    }

    @Test
    fun cubesAreTracedOneByOneWithTheDetectionSettingsSaved() {
        val main = resume("trace", "")
        val tracing = main.tracingScreen()
        // the deck of 2 x 2 cubes; the server assigns cube 0
        val ar = openAr(tracing, 0)
        assertEquals(4, tracing.cubesSetView.cubesArr.size)
        // the drawer holds the detection settings, showing what is saved
        val menu = main.requireViewById<View>(R.id.ar_menu)
        assertTrue(menu.isShown || menu.visibility == View.VISIBLE)
        assertEquals("Detection settings", main.requireViewById<TextView>(R.id.header_view).text.toString())
        assertTrue(main.contRecognitionSwitcher.isChecked)
        assertFalse(main.logoOrientationSwitcher.isChecked)
        assertFalse(main.mcRemovalSwitcher.isChecked)
        // each switch saves its state and applies it to the camera
        main.contRecognitionSwitcher.performClick()
        main.logoOrientationSwitcher.performClick()
        main.mcRemovalSwitcher.performClick()
        assertFalse(AppConfig.getIsContRecognitionEnabled())
        assertTrue(AppConfig.getIsLogoOrientationEnabled())
        assertTrue(AppConfig.getIsMCRemovalEnabled())
        assertFalse(ar.cameraView!!.isContRecognitionEnabled)
        assertTrue(ar.cameraView!!.isCanvasRemovalEnabled)
        // Done: cube 0 traced on the server (mode 2), the AR screen closes, cube 1 is next
        ar.nextButton.performClick()
        waitFor { true.takeIf { tracing.arView == null } }
        assertEquals(2, progress().getJSONArray("cubes").getJSONObject(0).getInt("mode"))
        // the next cube's AR screen reads the saved settings
        val ar2 = openAr(tracing, 1)
        assertFalse(main.contRecognitionSwitcher.isChecked)
        assertTrue(main.mcRemovalSwitcher.isChecked)
        assertFalse(ar2.cameraView!!.isContRecognitionEnabled)
    }

    /** The side menu's "Skip outlining", once confirmed, sends every cube as traced (mode 2) and moves the project on to painting. */
    @Test
    fun outliningIsSkippedFromTheMenuOnceConfirmed() {
        server.putFile("tutorials/stage/stPaint", stage("Painting", ""))
        val main = resume("trace", "")
        main.tracingScreen()
        main.requireViewById<View>(R.id.skip_outline).performClick()
        assertEquals("Rotate description", answerDialog(main, 1) { f -> waitFor(f) })
        waitFor { true.takeIf { progress().getJSONObject("metadata").getJSONObject("currentPosition").getString("stage") == "paint" } }
        val cubes = progress().getJSONArray("cubes")
        assertTrue(cubes.toString(), (0 until cubes.length()).all { cubes.getJSONObject(it).getInt("mode") == 2 })
    }

    /** Learning to trace: the tracing stage's slideshow watched to its end saves the skip on the server and shows Next, which opens the tracing screen. */
    @Test
    fun learningToTraceWatchedToItsEndLeadsOnToTracing() {
        server.putFile("tutorials/stage/stTrace", stage("Tracing", """{"type":"Slideshow","title":"Learn to trace","secondaryTitle":"1 min","actionButton":"Watch",
            "thumbnails":[],"params":{"username":"","userLocation":"","userQuote":"","techniques":[],"slideshow":"tech1","productId":"","id":"a1"}}"""))
        server.putFile("tutorials/slideshow/tech1", SLIDESHOW)
        val main = resume("trace")
        val page = main.stagePage()
        assertEquals("Next hidden", 0f, page.bottomBar.alpha)
        main.playFirstAction(page, 1)
        waitFor { true.takeIf { server.users.values.first { it.email == "sam@example.com" }.settings.optJSONObject("general")?.optBoolean("skipLearnToTrace") == true } }
        waitFor { page.nextButton.takeIf { page.bottomBar.alpha == 1f } }.performClick()
        main.shown<TracingFragment>(TracingFragment.TAG)
    }

    /** A project of 3 x 2 cubes (not square) resumed on tracing: its deck holds every cube at its own index. */
    @Test
    fun aThreeByTwoProjectOpensItsTracingScreen() {
        val main = resume("gallery")
        main.shown<ExperienceFeedFragment>(ExperienceFeedFragment.TAG)
        // an outline of its own, so no image of another test is taken from the pipeline's cache
        server.putFile("img/outline3x2.png", outlinePng(300, 200, 3))
        val project = progress().put("dimensions", JSONObject().put("cols", 3).put("rows", 2))
            .put("cubes", JSONArray((0 until 6).map { JSONObject().put("index", it).put("status", "New").put("mode", 1) }))
        project.getJSONObject("image").put("outline", "https://media.example/img/outline3x2.png")
        project.getJSONObject("metadata").put("currentPosition", JSONObject().put("stage", "trace").put("step", ""))
        AppConfig.setCurrentProject(Gson().fromJson(project.toString(), Project::class.java))
        main.checkLastState(false) // what a later start does with the saved project
        val tracing = main.tracingScreen()
        val cubes = waitFor { tracing.cubesSetView.cubesArr.takeIf { it.isNotEmpty() } }
        assertEquals((0 until 6).toList(), cubes.map { it.index })
    }
}
