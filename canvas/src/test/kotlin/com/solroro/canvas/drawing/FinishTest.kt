package com.solroro.canvas.drawing

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroro.canvas.Adapter.SavedVideosAdapter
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
import com.solroro.canvas.View.Fragment.SavedVideosFragment
import com.solroro.canvas.View.Fragment.VideoEditorFragment
import com.solroro.canvas.View.Layout.ARSlideView
import com.solroro.canvas.View.Layout.FinishPageSections.PhotoSection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The end of a paper project: the finish page, and the timelapses saved on the device. */
class FinishTest : CanvasTest() {

    private val projectJson = """{"id":"pp1","name":"Postcard","product":"paper","kitVersion":"k1","status":"InProgress",
        "dimensions":{"cols":1,"rows":1},"cubes":[],
        "image":{"id":"img1","url":"https://media.example/img/image.png","outline":"https://media.example/img/outline.png","original":""},
        "metadata":{"currentPosition":null,"serverProject":false},
        "experience":{"name":"Postcard","params":{"experienceSlideshowId":"pss1"}}}"""

    /** A signed-in user with the paper project current; the config sells a refill of paper. */
    private fun startPaper(): Pair<MainActivity, Project> {
        val config = JSONObject(DRAWING_CONFIG)
        config.getJSONObject("products").getJSONObject("paper").put("sku", JSONObject().put("refill", "refill1"))
        config.put("store", JSONObject().put("inAppCheckoutURL", "https://shop.example/checkout?sku={sku}&from={content}")
            .put("catalog", JSONObject().put("refill1", JSONObject().put("price", "9.99").put("currency", "EUR"))))
        server.putFile("appconfig_e1.dat", config.toString())
        // the finish page's sounds: Robolectric's player plays any source for a second
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server.putFile("img/image.png", outlinePng(100, 100, 1))
        AppConfig.setWasOnboardingShowed(true)
        AppConfig.setToken(server.addUser("pia@example.com"))
        val project = Gson().fromJson(projectJson, Project::class.java)
        AppConfig.setCurrentProject(project)
        val main = openMain()
        waitFor { main.supportFragmentManager.findFragmentByTag(ExperienceFeedFragment.TAG)?.takeIf { it.isResumed } }
        return main to project
    }

    private fun <T : Fragment> MainActivity.shown(tag: String): T {
        @Suppress("UNCHECKED_CAST")
        return waitFor { supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed && it.view != null } as T? }
    }

    /** The AR slide shown in [view]'s tree, if any. */
    private fun arSlide(view: View): ARSlideView? = view as? ARSlideView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { arSlide(g.getChildAt(it)) } }

    /**
     * The paper slideshow's drawing slide lays the project's outline over the camera. Its timelapse
     * starts at the first recognition of the paper by the marker detector and records the camera's
     * GL frames through a MediaCodec encoder: the camera stand-in has no device (no frames, no GL
     * texture), so here nothing records.
     */
    @Test
    fun paperSlideshowLaysTheOutlineOverTheCamera() {
        server.putFile("img/outline.png", outlinePng(120, 80, 1))
        server.putFile("slideshow/pss1", """{"slideshow":{"createdAt":"","description":"","id":"pss1","lastUpdate":"","name":"Postcard","title":"Postcard",
            "slides":[{"aspectRatio":1.0,"name":"draw","type":"AR","url":""}]}}""")
        val (main, project) = startPaper()
        main.startPaperSlideShow(project) // what the paper experience's start does
        main.shown<PortraitSlideShowControllerFragment>(PortraitSlideShowControllerFragment.TAG)
        val slide = waitFor { arSlide(main.window.decorView)?.takeIf { it.cameraView?.isAttachedToWindow == true } }
        val outline = slide.cameraView!!.outlineBitmap!!
        assertEquals(120 to 80, outline.width to outline.height)
        assertFalse(slide.cameraView!!.isRecording())
    }

    @Test
    fun finishPageShowsThePhotoTheRefillAndWhatsNext() {
        val (main, _) = startPaper()
        // what the paper slideshow's end does when no timelapse was recorded
        main.showPaperFinishPage("")
        val page = main.shown<FinishPageFragment>(FinishPageFragment.TAG).requireView()
        idle(1500)
        assertEquals("FinalTitle".localized().toString(), page.requireViewById<TextView>(R.id.header_text).text.toString())
        assertEquals(1f, page.requireViewById<View>(R.id.header_text).alpha, 0.01f)
        assertTrue(page.requireViewById<ViewGroup>(R.id.first_section_container).getChildAt(0) is PhotoSection)
        // the refill with its price, bought on the web shop
        assertEquals(View.VISIBLE, page.requireViewById<View>(R.id.buy_section).visibility)
        assertTrue(page.requireViewById<TextView>(R.id.text_price).text.toString().contains("9.99"))
        page.requireViewById<View>(R.id.btn_buy).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals("https://shop.example/checkout?sku=refill1&from=final-screen", web.getStringExtra("url"))
        // what's next: back to the paper products
        page.requireViewById<View>(R.id.btn_continue).performClick()
        waitFor { main.supportFragmentManager.findFragmentByTag(ExperienceFeedFragment.TAG)?.takeIf { it.isResumed } }
        waitFor { if (main.supportFragmentManager.findFragmentByTag(FinishPageFragment.TAG) == null) Unit else null }
    }

    @Test
    fun savedTimelapsesArePlayedSharedAndDeleted() {
        val (main, project) = startPaper()
        // a recording as the paper slideshow's recorder saves it
        val raw = File(main.cacheDir, "rec.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        var id = ""
        SavedVideosModel(main).saveVideo(raw, project, 1_700_000_000_000) { ok, videoId -> if (ok) id = videoId }
        waitFor { id.takeIf { it.isNotEmpty() } }
        main.showPaperFinishPage("")
        main.shown<FinishPageFragment>(FinishPageFragment.TAG).requireView().requireViewById<View>(R.id.btn_saved_videos).performClick()
        val list = main.shown<SavedVideosFragment>(SavedVideosFragment.TAG)
        val rows = list.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        // the list adds a gap (0) before the videos
        val holder = waitFor { rows.findViewHolderForAdapterPosition(1) as SavedVideosAdapter.ViewHolder? }
        val row = holder.itemView
        assertEquals("Postcard", holder.titleText.text.toString())
        // play, then share from the player
        row.performClick()
        val player = main.shown<VideoEditorFragment>(VideoEditorFragment.TAG)
        idle(1000)
        player.requireView().requireViewById<View>(R.id.btn_download_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        // delete, confirmed: gone from the list and from the device
        holder.btnRemove.performClick()
        idle(1000)
        answerDialog(main, 1) { f -> waitFor(f) }
        assertEquals(0, list.adapter.itemCount)
        assertFalse(File(SavedVideosModel(main).getTimelapseVideoUrl(main, project.id, id)).exists())
        assertEquals(View.VISIBLE, list.requireView().requireViewById<View>(R.id.subtitle_empty).visibility)
    }
}
