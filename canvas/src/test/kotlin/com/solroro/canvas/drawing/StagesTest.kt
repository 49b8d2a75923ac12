package com.solroro.canvas.drawing

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroro.canvas.CanvasTest
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.OrientationFragment
import com.solroro.canvas.View.Fragment.PaintingFragment
import com.solroro.canvas.View.Fragment.SlideViewerFragment
import com.solroro.canvas.View.Fragment.StageFragment
import com.solroro.canvas.View.Fragment.StoryPageFragment
import com.solroro.canvas.View.Fragment.TracingFragment
import com.solroro.canvas.View.Layout.ARControllerView
import com.solroro.canvas.View.Layout.CubesSetView
import com.solroro.standin.StandInServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** A PNG of w x h: white, with a black bar in every one of [cols] columns (an outline to trace in each cube). */
internal fun outlinePng(w: Int, h: Int, cols: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    val cw = w / cols
    for (c in 0 until cols) for (x in c * cw + cw / 4 until c * cw + cw / 2) for (y in h / 4 until h * 3 / 4) bitmap.setPixel(x, y, Color.BLACK)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** Clicks button [index] of the dialog box on top once it shows, and gives its body text. */
internal fun CanvasTest.answerDialog(main: MainActivity, index: Int, waitFor: (() -> View?) -> View): String {
    val box = waitFor { main.supportFragmentManager.fragments.lastOrNull { it is DialogBoxFragment && it.isResumed }?.view }
    val body = box.findViewById<TextView>(R.id.body_text)?.text?.toString() ?: ""
    (box.requireViewById<ViewGroup>(R.id.buttons_container).getChildAt(index) as TextView).performClick()
    idle(1000)
    return body
}

/**
 * The sketch flow of a project, resumed where the user left it (a saved token and the current
 * project): the orientation page, where the drawing hand is chosen.
 */
class StagesTest : CanvasTest() {

    private var userId = ""

    private fun stage(type: String, actions: String, colorSpace: String = "") = """{"stage":{"nextButtonText":"Next",
        "colorPicker":{"colorSpace":"$colorSpace","extraInstructionsKey":"","maxBlends":2,"maxRatio":2,"slides":[{"ratio":"1:1","slideshow":"blend11"}]},
        "createdAt":"","id":"st-$type","lastUpdate":"","name":"$type stage","type":"$type",
        "intro":{"media":{"duration":"","thumbnail":"https://media.example/thumb.png"},"slides":[],"title":"https://media.example/title.png"},
        "feed":{"title":"Try these","actions":[$actions]}}}"""

    /** A signed-in user whose current project (2 x 1 cubes, paint colours) stands at [stage]/[step]; also held by the server. */
    private fun resume(stage: String, step: String = "intro", paintType: String = "Predefined"): MainActivity {
        server.drawingConfig()
        val token = server.addUser("sam@example.com")
        userId = token.substringAfterLast('-')
        AppConfig.setToken(token)
        AppConfig.setWasOnboardingShowed(true)
        server.putFile("img/outline.png", outlinePng(200, 100, 2)).putFile("img/image.png", outlinePng(200, 100, 2))
        val json = """{"id":"pr1","owner":"$userId","product":"canvas","kitVersion":"k1","status":"InProgress",
            "dimensions":{"cols":2,"rows":1},"cubes":[{"index":0,"status":"New","mode":1},{"index":1,"status":"New","mode":1}],
            "image":{"id":"img1","url":"https://media.example/img/image.png","outline":"https://media.example/img/outline.png","original":"https://media.example/img/image.png",
              "colors":[{"color":"#C0392B","name":"Brick","code":"B","containers":1,"requiredPaint":1.0,"mixture":[{"spoons":[],"part":1,"tube":"T1","name":"red tube"},{"spoons":[],"part":1,"tube":"T2","name":"white tube"}]},
                        {"color":"#808080","name":"Grey","code":"G","containers":1,"requiredPaint":1.0,"mixture":[{"spoons":[],"part":1,"tube":"T3","name":"grey tube"}]}]},
            "metadata":{"currentPosition":{"stage":"$stage","step":"$step"}},
            "stages":{"baselayer":{"type":"Default","status":"New"},"trace":{"type":"Default","status":"New"},"paint":{"type":"$paintType","status":"New"},"final":{"type":"Default","status":"New"}},
            "experience":{"name":"Portrait","params":{"experienceSlideshowId":"pss1"},
              "stages":{"baselayer":"stBase","traceFeed":"stTrace","traceFeedForEvents":null,"paint":"stPaint","final":"stFinal"}}}"""
        server.projects["pr1"] = JSONObject(json)
        AppConfig.setCurrentProject(Gson().fromJson(json, Project::class.java))
        // the kit the project was made with, as its creation stored it
        AppConfig.saveString("current_kit", """{"version":"k1","product":"canvas","tubeSet":"TS1","colors":[{"id":"T1","name":"Cadmium red"},{"id":"T2","name":"Titanium white"}]}""")
        return openMain()
    }

    private fun <T : Fragment> MainActivity.shown(tag: String): T {
        @Suppress("UNCHECKED_CAST")
        return waitFor { supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed && it.view != null } as T? }
    }

    private fun progress() = server.projects["pr1"]!!

    @Test
    fun drawingHandIsChosenAndTheAppRotates() {
        server.putFile("tutorials/stage/stBase", stage("BaseLayer", ""))
        val main = resume("gallery")
        main.shown<com.solroro.canvas.View.Fragment.ExperienceFeedFragment>(com.solroro.canvas.View.Fragment.ExperienceFeedFragment.TAG)
        main.startSketchProject(AppConfig.getCurrentProject()!!) // what a new project of the Stages flow does
        val orientation = main.shown<OrientationFragment>(OrientationFragment.TAG).requireView()
        val next = orientation.requireViewById<View>(R.id.next_button)
        assertFalse(next.isShown)
        orientation.requireViewById<View>(R.id.btn_left).performClick()
        assertTrue(next.isShown)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.requestedOrientation)
        next.performClick()
        // the other hand: the app asks to rotate, rotates, then the base layer stage opens
        assertEquals("Rotate description", answerDialog(main, 0) { f -> waitFor(f) })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertTrue(AppConfig.isLeftHandedOrientation())
        main.shown<StageFragment>(StageFragment.TAG)
        assertTrue(AppConfig.wasOrientationScreenShowed())
        // the side menu's "rotate app" turns it back
        main.requireViewById<View>(R.id.rotate_app).performClick()
        idle(1000)
        answerDialog(main, 0) { f -> waitFor(f) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.requestedOrientation)
        assertFalse(AppConfig.isLeftHandedOrientation())
    }

}
