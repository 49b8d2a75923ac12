package com.solroro.canvas.drawing

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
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

/** An Inspiration action of a stage feed: Anna's story, with one technique (slideshow tech1). */
internal const val STORY_ACTION = """{"type":"Inspiration","title":"Anna's sky","secondaryTitle":"Oslo","actionButton":"Read","thumbnails":[],
    "params":{"username":"Anna","userLocation":"Oslo","userQuote":"Slow is smooth","techniques":[{"text":"Wet on wet","slideshow":"tech1"}],"slideshow":"","productId":"","id":"story1"}}"""

/** A slideshow of one image slide. */
internal const val SLIDESHOW = """{"slideshow":{"createdAt":"","description":"","id":"tech1","lastUpdate":"","name":"Wet on wet","title":"Wet on wet",
    "slides":[{"aspectRatio":1.0,"name":"s1","type":"Image","params":{"url":"https://media.example/img/image.png"}}]}}"""

/** Clicks button [index] of the dialog box on top once it shows, and gives its body text. */
internal fun CanvasTest.answerDialog(main: MainActivity, index: Int, waitFor: (() -> View?) -> View): String {
    val box = waitFor { main.supportFragmentManager.fragments.lastOrNull { it is DialogBoxFragment && it.isResumed }?.view }
    val body = box.findViewById<TextView>(R.id.body_text)?.text?.toString() ?: ""
    (box.requireViewById<ViewGroup>(R.id.buttons_container).getChildAt(index) as TextView).performClick()
    idle(1000)
    return body
}

/**
 * A sketch project resumed where the user left it (a saved token and the current project, 2 x 2
 * cubes, held by the server too), and the stage pages it serves.
 */
abstract class ProjectFlowTest : CanvasTest() {

    protected var userId = ""

    protected fun stage(type: String, actions: String, colorSpace: String = "") = """{"stage":{"nextButtonText":"Next",
        "colorPicker":{"colorSpace":"$colorSpace","extraInstructionsKey":"","maxBlends":2,"maxRatio":2,"slides":[{"ratio":"1:1","slideshow":"blend11"}]},
        "createdAt":"","id":"st-$type","lastUpdate":"","name":"$type stage","type":"$type",
        "intro":{"media":{"duration":"","thumbnail":"https://media.example/thumb.png"},"slides":[],"title":"https://media.example/title.png"},
        "feed":{"title":"Try these","actions":[$actions]}}}"""

    /** A signed-in user whose current project (2 x 2 cubes, paint colours) stands at [stage]/[step]; also held by the server. */
    protected fun resume(stage: String, step: String = "intro", paintType: String = "Predefined", outline: ByteArray = outlinePng(200, 200, 2)): MainActivity {
        server.drawingConfig()
        val token = server.addUser("sam@example.com")
        userId = token.substringAfterLast('-')
        AppConfig.setToken(token)
        AppConfig.setWasOnboardingShowed(true)
        server.putFile("img/outline.png", outline).putFile("img/image.png", outlinePng(200, 200, 2))
        val json = """{"id":"pr1","owner":"$userId","product":"canvas","kitVersion":"k1","status":"InProgress",
            "dimensions":{"cols":2,"rows":2},"cubes":[{"index":0,"status":"New","mode":1},{"index":1,"status":"New","mode":1},{"index":2,"status":"New","mode":1},{"index":3,"status":"New","mode":1}],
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

    protected fun <T : Fragment> MainActivity.shown(tag: String): T {
        @Suppress("UNCHECKED_CAST")
        return waitFor { supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed && it.view != null } as T? }
    }

    protected fun progress() = server.projects["pr1"]!!

    /** The stage page once it has loaded its stage and the start has settled (the same page for 2 s). */
    protected fun MainActivity.stagePage(): StageFragment {
        var last: StageFragment? = null
        var same = 0
        return waitFor {
            val f = supportFragmentManager.findFragmentByTag(StageFragment.TAG)?.takeIf { it.isResumed && it.view != null } as StageFragment?
            if (f != null && f === last && f.currentStageObject != null) same++ else same = 0
            last = f
            f.takeIf { same >= 10 }
        }
    }

    /** Taps the stage page's first action (its feed's row 2) and plays the slideshow that opens, of [slides] slides, to its end (Next on the last). */
    protected fun MainActivity.playFirstAction(page: StageFragment, slides: Int) {
        val feed = page.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        feed.scrollToPosition(2)
        waitFor { feed.findViewHolderForAdapterPosition(2)?.itemView }.requireViewById<View>(R.id.items_container).performClick()
        val slideshow = shown<SlideViewerFragment>(SlideViewerFragment.TAG)
        waitFor { slideshow.adapter?.takeIf { it.itemCount >= slides } }
        idle(1000)
        slideshow.recyclerView.smoothScrollToPosition(slides)
        waitFor { slideshow.nextButton.takeIf { it.visibility == View.VISIBLE } }.performClick()
    }

    /** The texts a view shows, as [describe] lists them. */
    protected fun texts(view: View) = mutableListOf<String>().also { describe(view, it) }.joinToString("\n")
}

/** The drawing hand and the stage page. */
class StagesTest : ProjectFlowTest() {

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


    @Test
    fun stagePageShowsItsActionsAndNextGoesOnToTheTracingStage() {
        server.putFile("tutorials/stage/stBase", stage("BaseLayer", """$STORY_ACTION,
            {"type":"Slideshow","title":"Mixing greys","secondaryTitle":"2 min","actionButton":"Watch","thumbnails":[],
             "params":{"username":"","userLocation":"","userQuote":"","techniques":[],"slideshow":"mix1","productId":"","id":"a2"}}"""))
        server.putFile("tutorials/stage/stTrace", stage("Tracing", ""))
        server.putFile("tutorials/slideshow/tech1", SLIDESHOW)
        val main = resume("baselayer")
        val page = main.stagePage()
        // loaded: the spinner is gone and the intro's play animation shows
        assertEquals(View.VISIBLE, page.playImage.visibility)
        assertEquals(View.GONE, main.windowWithSpinner!!.spinnerView!!.visibility)
        // the feed's title and one row per action (below the intro: scrolled to)
        page.requireView().requireViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(2)
        val shown = waitFor { texts(page.requireView()).takeIf { "Anna's sky" in it } }
        assertTrue(shown, "Try these" in shown && "Read" in shown)
        // Next: the tracing stage opens
        page.requireView().requireViewById<View>(R.id.next_button).performClick()
        val next = waitFor { main.supportFragmentManager.findFragmentByTag(StageFragment.TAG)?.takeIf { it !== page && it.isResumed } }
        assertEquals("traceFeed", next.requireArguments().getString(StageFragment.STAGE_NAME))
    }

    /** The stage's intro slideshow with a promotion slide: its state, saved when the app goes to the background, is parcelled. */
    @Test
    fun introSlideshowWithAPromotionSlideSavesItsState() {
        server.putFile("tutorials/stage/stBase", stage("BaseLayer", "").replace("\"slides\":[],", """"slides":[{"aspectRatio":1.0,"name":"p1","type":"PromotionEmail",
            "params":{"url":"","campaign":"c1","background":{"type":"Image","loop":false,"url":"https://media.example/img/image.png"}}}],"""))
        val main = resume("baselayer")
        main.stagePage().clickOverlay.performClick()
        val slideshow = main.shown<SlideViewerFragment>(SlideViewerFragment.TAG)
        // the app sent to the background: the fragment's saved state is written to a Parcel
        val state = main.supportFragmentManager.saveFragmentInstanceState(slideshow)
        Parcel.obtain().apply { writeParcelable(state, 0) }.recycle()
    }
}
