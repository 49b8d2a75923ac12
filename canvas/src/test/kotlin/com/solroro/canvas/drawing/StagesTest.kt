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

/** The first view with [id] among a recycler's rows (laid out on a large screen). */
internal fun RecyclerView.firstWith(id: Int): View? {
    measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1920, 4000)
    return (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewById<View>(id) }
}

/** The rows of a recycler that show [text] somewhere inside. */
internal fun RecyclerView.rowWith(text: String): View? {
    measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1920, 4000)
    fun has(v: View): Boolean = (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
    return (0 until childCount).map { getChildAt(it) }.firstOrNull { has(it) }
}

/**
 * The sketch flow of a project, resumed where the user left it (a saved token and the current
 * project): orientation, the stage pages with their actions, the story page, the tutorial
 * slideshows with the colour picker, tracing cube by cube, the painting guide.
 */
class StagesTest : CanvasTest() {

    @Before
    fun javaImages() = javaImagePipeline()

    private var userId = ""

    private fun stage(type: String, actions: String, colorSpace: String = "") = """{"stage":{"nextButtonText":"Next",
        "colorPicker":{"colorSpace":"$colorSpace","extraInstructionsKey":"","maxBlends":2,"maxRatio":2,"slides":[{"ratio":"1:1","slideshow":"blend11"}]},
        "createdAt":"","id":"st-$type","lastUpdate":"","name":"$type stage","type":"$type",
        "intro":{"media":{"duration":"","thumbnail":"https://media.example/thumb.png"},"slides":[],"title":"https://media.example/title.png"},
        "feed":{"title":"Try these","actions":[$actions]}}}"""

    private fun action(type: String, title: String, params: String = "") = """{"actionButton":"Go","title":"$title","secondaryTitle":"",
        "type":"$type","thumbnails":[],"params":{"username":"Kim","userLocation":"Oslo","userQuote":"Paint!","techniques":[],
        "slideshow":"tut1","productId":"","id":"story1"$params}}"""

    private fun slides(vararg slides: String) = """{"slideshow":{"createdAt":"","description":"","id":"s","lastUpdate":"","name":"tutorial",
        "title":"Tutorial","slides":[${slides.joinToString(",")}]}}"""

    private fun slide(type: String, url: String = "https://media.example/s.png") = """{"aspectRatio":1.5,"name":"$type","type":"$type","params":{"url":"$url"}}"""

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

    @Test
    fun stagePageShowsItsActionsAndNextGoesOnToTracing() {
        server.putFile("tutorials/stage/stBase", stage("BaseLayer", action("Inspiration", "Kim's story") + "," + action("Slideshow", "How to mix")))
        server.putFile("tutorials/stage/stTrace", stage("Tracing", action("Slideshow", "Learn to trace")))
        val main = resume("baselayer")
        val page = main.shown<StageFragment>(StageFragment.TAG)
        val feed = page.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { page.adapter?.itemCount?.takeIf { it == 4 } }
        assertNotNull(feed.rowWith("Kim's story"))
        assertNotNull(feed.rowWith("How to mix"))
        // the project's place and the stage's status reached the server
        waitFor { progress().optJSONObject("metadata")?.optJSONObject("currentPosition")?.optString("stage")?.takeIf { it == "baselayer" } }
        assertEquals("InProgress", waitFor { progress().getJSONObject("stages").getJSONObject("baselayer").optString("status").takeIf { it == "InProgress" } })
        // Next: the tracing stage page
        page.requireView().requireViewById<View>(R.id.next_button).performClick()
        idle(1500)
        val trace = main.shown<StageFragment>(StageFragment.TAG)
        assertEquals(StageFragment.StageName.traceFeed, trace.stageName)
        assertEquals("Completed", waitFor { progress().getJSONObject("stages").getJSONObject("baselayer").optString("status").takeIf { it == "Completed" } })
    }

    @Test
    fun storyPageOpensFromTheStageAndIsLiked() {
        server.putFile("tutorials/stage/stBase", stage("BaseLayer", action("Inspiration", "Kim's story")))
        val main = resume("baselayer")
        val page = main.shown<StageFragment>(StageFragment.TAG)
        val feed = page.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { page.adapter?.itemCount?.takeIf { it == 3 } }
        feed.rowWith("Kim's story")!!.findViewById<View>(R.id.items_container).performClick()
        val story = main.shown<StoryPageFragment>(StoryPageFragment.TAG).requireView()
        idle(1000)
        val like = story.requireViewById<TextView>(R.id.like_text)
        assertTrue(like.text.toString().contains("Kim"))
        assertFalse(AppConfig.isStoryLiked("story1"))
        story.requireViewById<View>(R.id.like_container).performClick()
        assertTrue(AppConfig.isStoryLiked("story1"))
        story.requireViewById<View>(R.id.like_container).performClick()
        assertFalse(AppConfig.isStoryLiked("story1"))
    }

    @Test
    fun tutorialSlideshowAndColourPickerWithBlendSlides() {
        server.putFile("tutorials/stage/stPaint", stage("Paint", action("Slideshow", "How to mix"), colorSpace = "RGB"))
        server.putFile("tutorials/slideshow/blend11", slides(slide("Image", "https://media.example/b1.png"), slide("Image", "https://media.example/b2.png")))
        server.putFile("tutorials/slideshow/tut1", slides(slide("Image"), slide("Video", "https://media.example/v.mp4"), slide("AR", "https://media.example/img/outline.png")))
        server.putFile("tubeset/TS1/colors", """{"stageName":"","colors":[
            {"blends":2,"colorSpace":"RGB","lab":{"L":50,"a":10,"b":10},"maxRatio":2,"ratios":[{"part":1,"tube":"T1"},{"part":1,"tube":"T2"}],"rgb":"#E08080","tubeSet":"TS1"},
            {"blends":2,"colorSpace":"RGB","lab":{"L":40,"a":10,"b":10},"maxRatio":2,"ratios":[{"part":2,"tube":"T1"},{"part":1,"tube":"T2"}],"rgb":"#C06060","tubeSet":"TS1"}]}""")
        val main = resume("paint")
        val page = main.shown<StageFragment>(StageFragment.TAG)
        // the palette: only mixes of single parts are offered; the blend slides are kept by their ratio
        waitFor { page.currentPalette }
        assertEquals(1, page.currentPalette!!.colors.size)
        assertEquals(listOf("1:1"), waitFor { page.blendSlides?.keys?.toList()?.takeIf { it.isNotEmpty() } })
        // the colour picker: a colour, then its blend slides follow the picker
        page.showColorPickerButton.let { assertTrue(it) }
        main.getToolBarView().requireViewById<View>(R.id.btn_color_picker).performClick()
        val picker = main.shown<SlideViewerFragment>(SlideViewerFragment.TAG)
        val pickerList = picker.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { picker.adapter?.itemCount?.takeIf { it == 1 } }
        picker.adapter!!.blendClicked!!.invoke("1:1", true)
        assertEquals(3, picker.adapter!!.itemCount)
        // the tutorial slideshow of the stage's action: image, video and AR slides from the server
        main.onBackPressed()
        idle(1000)
        val again = main.shown<StageFragment>(StageFragment.TAG)
        val feed = again.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { again.adapter?.itemCount?.takeIf { it == 3 } }
        feed.rowWith("How to mix")!!.findViewById<View>(R.id.items_container).performClick()
        val viewer = main.shown<SlideViewerFragment>(SlideViewerFragment.TAG)
        val list = viewer.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { viewer.adapter?.itemCount?.takeIf { it >= 3 } }
        assertEquals(listOf("Image", "Video", "AR"), (0 until 3).map { viewer.adapter!!.getItemAtIndex(it)!!.type })
    }

    @Test
    fun paintingGuideShowsStainsAndTheTubesToMix() {
        server.putFile("tutorials/stage/stPaint", stage("Paint", action("PaintScreen", "Paint it"), colorSpace = "RGB"))
        server.putFile("tutorials/slideshow/paintTut", slides(slide("Image")))
        val main = resume("paint")
        val page = main.shown<StageFragment>(StageFragment.TAG)
        waitFor { page.adapter?.itemCount?.takeIf { it == 3 } }
        // the first time, the stage's paint action shows the painting tutorial; closing it opens the guide
        page.requireView().requireViewById<RecyclerView>(R.id.recycler_view).rowWith("Paint it")!!.findViewById<View>(R.id.items_container).performClick()
        main.shown<SlideViewerFragment>(SlideViewerFragment.TAG)
        main.onBackPressed()
        val painting = main.shown<PaintingFragment>(PaintingFragment.TAG)
        // one stain per colour, none for grey
        assertEquals(1, painting.strainsButtons.size)
        painting.strainsButtons[0].performClick()
        assertEquals("Pour Cadmium red and Titanium white", answerDialog(main, 0) { f -> waitFor(f) })
        assertEquals("paint", progress().getJSONObject("metadata").getJSONObject("currentPosition").optString("stage"))
    }
}
