package com.solroro.canvas.drawing

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroro.canvas.CanvasTest
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.SavedVideosModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.FinishPageFragment
import com.solroro.canvas.View.Fragment.PortraitSlideShowControllerFragment
import com.solroro.canvas.View.Fragment.PortraitSlideViewerFragment
import com.solroro.canvas.View.Fragment.SavedVideosFragment
import com.solroro.canvas.View.Fragment.VideoEditorFragment
import com.solroro.canvas.View.Layout.ARSlideView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The paper flow (a portrait slideshow with the AR overlay of the outline, then the finish page),
 * the saved timelapses, and the beta flavour's dev/prod switch. This class runs as the beta
 * flavour (its own JVM).
 */
class PaperTest : CanvasTest() {

    @Before
    fun javaImages() = javaImagePipeline()

    companion object {
        @JvmStatic
        @BeforeClass
        fun beta() {
            System.setProperty("solroro.flavor", "beta")
        }
    }

    private val projectJson = """{"id":"pp1","name":"Postcard","product":"paper","kitVersion":"k1","status":"InProgress",
        "dimensions":{"cols":1,"rows":1},"cubes":[],
        "image":{"id":"img1","url":"https://media.example/img/image.png","outline":"https://media.example/img/outline.png","original":""},
        "metadata":{"currentPosition":null,"serverProject":false},
        "experience":{"name":"Postcard","params":{"experienceSlideshowId":"pss1"}}}"""

    private fun <T : Fragment> MainActivity.shown(tag: String): T {
        @Suppress("UNCHECKED_CAST")
        return waitFor { supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed && it.view != null } as T? }
    }

    private fun slide(type: String, url: String = "") = """{"aspectRatio":0.6,"name":"$type","type":"$type","params":{"url":"$url"}}"""

    @Test
    fun paperSlideshowResumesWithTheOutlineOnItsArSlideAndEndsOnTheFinishPage() {
        server.drawingConfig()
        server.putFile("img/outline.png", outlinePng(120, 200, 1)).putFile("img/image.png", outlinePng(120, 200, 1))
        server.putFile("slideshow/pss1", """{"slideshow":{"createdAt":"","description":"","id":"pss1","lastUpdate":"","name":"paper","title":"Paper",
            "slides":[${slide("Image", "https://media.example/img/image.png")},${slide("AR")}]}}""")
        AppConfig.setWasOnboardingShowed(true)
        AppConfig.setCurrentProject(Gson().fromJson(projectJson, Project::class.java))
        AppConfig.setShouldProjectSlideShowOpenOnStart(true)
        val main = openMain()
        // the saved paper project reopens its slideshow on start
        val controller = main.shown<PortraitSlideShowControllerFragment>(PortraitSlideShowControllerFragment.TAG)
        val viewer = waitFor { controller.childFragmentManager.fragments.firstOrNull { it is PortraitSlideViewerFragment && it.view != null } as PortraitSlideViewerFragment? }
        val list = viewer.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { viewer.adapter?.itemCount?.takeIf { it == 3 } }
        // the AR slide draws the project's outline over the camera
        assertEquals("https://media.example/img/outline.png", viewer.currentItems!![1]!!.url)
        val forward = viewer.requireView().requireViewById<View>(R.id.btn_skip_forward)
        forward.performClick()
        idle(2000)
        val ar = waitFor { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it is ARSlideView } as ARSlideView? }
        waitFor { ar.curOutline }
        // no marker is ever recognised by the detector stand-in, so no timelapse is recorded: Done goes on without one
        assertFalse(ar.cameraView?.isRecording() == true)
        forward.performClick()
        idle(2000)
        // the finish page: the photo, no buy section without a refill product, what's next back to the feed
        val finish = main.shown<FinishPageFragment>(FinishPageFragment.TAG).requireView()
        assertEquals("FinalTitle".localized().toString(), finish.requireViewById<TextView>(R.id.header_text).text.toString())
        assertEquals(1, finish.requireViewById<android.view.ViewGroup>(R.id.first_section_container).childCount)
        assertEquals(View.GONE, finish.requireViewById<View>(R.id.buy_section).visibility)
        finish.requireViewById<View>(R.id.btn_continue).performClick()
        main.shown<ExperienceFeedFragment>(ExperienceFeedFragment.TAG)
    }

    @Test
    fun savedTimelapsesArePlayedSharedAndDeleted() {
        server.drawingConfig()
        AppConfig.setWasOnboardingShowed(true)
        val app = RuntimeEnvironment.getApplication()
        val project = Gson().fromJson(projectJson, Project::class.java)
        project.image.url = File(app.cacheDir, "thumb.png").also { it.writeBytes(outlinePng(10, 10, 1)) }.toURI().toString()
        AppConfig.setCurrentProject(project)
        // what the recorder leaves when a timelapse ends: a video, saved for the project
        val video = File(app.cacheDir, "rec.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        var id = ""
        SavedVideosModel(app).saveVideo(video, project, System.currentTimeMillis()) { ok, videoId -> assertTrue(ok); id = videoId }
        val main = openMain()
        main.shown<ExperienceFeedFragment>(ExperienceFeedFragment.TAG)
        main.showSavedVideosScreen()
        val saved = main.shown<SavedVideosFragment>(SavedVideosFragment.TAG)
        val list = saved.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        waitFor { saved.adapter.itemCount.takeIf { it == 1 } }
        // play it, then share it
        list.rowWith("Postcard")!!.performClick()
        val editor = main.shown<VideoEditorFragment>(VideoEditorFragment.TAG)
        idle(1000)
        editor.requireView().requireViewById<View>(R.id.btn_download_share).performClick()
        val share = waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(Intent.ACTION_SEND, (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: share).action)
        main.onBackPressed()
        idle(1000)
        // delete it
        list.rowWith("Postcard")!!.findViewById<View>(R.id.btn_remove).performClick()
        answerDialog(main, 1) { f -> waitFor(f) }
        assertEquals(0, saved.adapter.itemCount)
        assertTrue(saved.requireView().requireViewById<View>(R.id.empty_message_container).isShown)
        assertFalse(File(SavedVideosModel(app).getTimelapseVideoUrl(app, "pp1", id)).exists())
    }

    @Test
    fun betaFlavourOffersTheDevProdSwitch() {
        server.drawingConfig()
        AppConfig.setWasOnboardingShowed(true)
        AppConfig.setToken(server.addUser("dev@example.com"))
        val main = openMain()
        main.shown<ExperienceFeedFragment>(ExperienceFeedFragment.TAG)
        val switch = main.requireViewById<CompoundButton>(R.id.dev_prod_switch)
        assertEquals(View.VISIBLE, switch.visibility)
        assertFalse(AppConfig.isDev())
        // turning it off and closing the box keeps production
        switch.performClick()
        idle(1000)
        val box = waitFor { main.supportFragmentManager.fragments.lastOrNull { it is com.solroro.canvas.View.Fragment.DialogBoxFragment && it.isResumed }?.view }
        box.requireViewById<View>(R.id.btn_close).performClick()
        idle(1000)
        assertTrue(switch.isChecked)
        assertFalse(AppConfig.isDev())
        // again, and confirming: dev backend, logged out
        switch.performClick()
        idle(1000)
        answerDialog(main, 0) { f -> waitFor(f) }
        assertTrue(AppConfig.isDev())
        assertEquals("", AppConfig.getToken())
    }
}
