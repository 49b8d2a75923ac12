/*
 * Drives the personal-photo job through MainActivity as a user reaches it, and also runs the
 * cropper on its own. DRAWING_CONFIG and drawingConfig supply the config the drawing screens read,
 * and other tests in this package use them too. startExperience builds a one-item home feed, opens
 * the experience page as a card tap would and presses start. pickAndCrop then answers the system
 * picker with a generated photo and runs CropImageActivity on the intent MainActivity started,
 * handing its result back so the fine tune screen gets a cropped bitmap. Tests run in name order,
 * so the cropper test runs first.
 */
package com.solroro.canvas.drawing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroro.canvas.CanvasTest
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Activity.CropImageActivity
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment
import com.solroro.canvas.View.Fragment.FineTunePPFragment
import com.solroro.canvas.View.Fragment.ProjectCreationFragment
import com.solroro.canvas.View.Fragment.SavedItemsFragment
import com.solroro.canvas.View.Fragment.TextEditorFragment
import com.solroro.canvas.View.Dialog.TextEditorDialog
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The config the drawing screens read: two FDOG presets (one blurred), the slider ranges, a product. */
internal const val DRAWING_CONFIG = """{"apiBaseUrl":"api.paintapp.example","general":{"defaultKitVersion":"k1"},
 "cpxFilterParams":[{"blackness":0.2,"contours":1.6,"lineWidth":0.8,"details":100,"despeckle":4,"blur":false,"uid":"p0"},
                    {"blackness":0.5,"contours":2.0,"lineWidth":1.2,"details":50,"despeckle":4,"blur":true,"uid":"p1"}],
 "slideshows":{"paintingScreen":"paintTut"},"colorsBaseUrl":"api.paintapp.example",
 "cpxFilterRanges":{"blackness":[0,1],"contours":[1,3],"lineWidth":[0.5,2],"details":[0,150]},
 "products":{"canvas":{"kitVersion":"k1","flow":"Stages"},"paper":{"kitVersion":"k1","flow":"Slideshow"}}}"""

/**
 * Serves the drawing config as appconfig_e1.dat, the file name FinishTest also writes its edited
 * copy under; tests call it before openMain so the app reads it at start.
 */
internal fun StandInServer.drawingConfig() = putFile("appconfig_e1.dat", DRAWING_CONFIG)

/**
 * The photo and text jobs, reached as the user does: the home feed, an experience page, its start
 * button, then the personal-photo fine tune screen (with the cropper) or the text editor.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PhotoTextTest : CanvasTest() {

    // Minimal experience with id e1 and product canvas; imageType decides which editor the start
    // button leads to, PersonalPhoto in the test below.
    private fun experience(imageType: String) = """{"id":"e1","name":"Portrait","lod":1,"longDescription":[],
        "poster":{"aspectRatio":1.0,"params":{"url":"https://media.example/poster.png"},"type":"Image"},
        "shortDescription":"Draw it","imageType":"$imageType","product":"canvas"}"""

    /** Home feed with one experience; its page's start button leads to the editor for [imageType]. */
    private fun startExperience(imageType: String): MainActivity {
        server.drawingConfig()
        // The item is kept as one string, so the JSON the server serves and the FeedItem parsed
        // for handleFeedItemClick describe the same item.
        val itemJson = """{"id":"f1","type":0,"experience":${experience(imageType)},"uiElement":{"aspectRatio":1.0,"params":{},"type":"Image"},"params":null}"""
        server.addFeed("""{"id":"home","name":"Home","description":"","feedItems":[$itemJson]}""")
        AppConfig.setWasOnboardingShowed(true)
        val main = openMain()
        // While the feed fragment is absent the nullable cast yields null, which keeps waitFor
        // polling.
        val feed = waitFor { main.supportFragmentManager.findFragmentByTag(ExperienceFeedFragment.TAG) as ExperienceFeedFragment? }
        // what a tap on the feed's card does
        feed.handleFeedItemClick(Gson().fromJson(itemJson, ExperienceFeedDataModel.FeedItem::class.java))
        val page = waitFor { main.supportFragmentManager.findFragmentByTag(ExpPageFragment.TAG)?.takeIf { it.isResumed } as ExpPageFragment? }
        page.startExperienceWithItem(null)
        idle()
        return main
    }

    // Writes a 300 by 200 PNG of one solid colour to the cache and returns its file URI, used as
    // the picker's answer.
    private fun photo(main: Activity): Uri {
        val file = File(main.cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Picks the photo in the system picker and crops it in CropImageActivity; returns the fine tune screen once it shows the first preset. */
    private fun pickAndCrop(main: MainActivity): FineTunePPFragment {
        // MainActivity first asks the system for content; the result is fed back through the
        // shadow as if the user had picked the generated photo.
        val pick = waitFor { shadowOf(main).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo(main)))
        // That result makes MainActivity start CropImageActivity for a result; the cropper is
        // built from that exact intent, so it reads the same source and extras.
        val crop = waitFor { shadowOf(main).nextStartedActivityForResult }
        assertEquals(CropImageActivity::class.java.name, crop.intent.component?.className)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        cropper.requireViewById<View>(R.id.btn_crop).performClick()
        // The crop button sets RESULT_OK and a result intent on the cropper, and that intent is
        // handed back to MainActivity under the crop request.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)
        // The fine tune fragment must already be added when the crop result arrives, since the
        // cast is not nullable; waitFor then holds until its bitmap is set.
        val fineTune = main.supportFragmentManager.findFragmentByTag(FineTunePPFragment.TAG) as FineTunePPFragment
        waitFor { fineTune.curBitmap }
        return fineTune
    }

    @Test
    fun personalPhotoBecomesALineDrawingAndIsUploaded() {
        val token = server.addUser("ann@example.com")
        AppConfig.setToken(token)
        val main = startExperience("PersonalPhoto")
        // the production flavour has no dev/prod switch in its menu
        assertEquals(View.GONE, main.requireViewById<View>(R.id.dev_prod_switch).visibility)
        val fineTune = pickAndCrop(main)
        val root = fineTune.requireView()
        // presets: one thumbnail per preset of the config (the background was removed, so the blurred one too)
        waitFor { fineTune.adapter.itemCount.takeIf { it == 2 } }
        // Also waits until the file for preset index 1 is on disk before switching tabs.
        waitFor { File(main.filesDir, "presets/preset_with_bg_1.jpg").takeIf { it.exists() } }
        root.requireViewById<TextView>(R.id.btn_presets_adjustments).performClick()
        assertEquals("Adjustments", root.requireViewById<TextView>(R.id.btn_presets_adjustments).text.toString())
        // first preset on the four sliders: lineWidth 0.8 in 0.5..2 is 20, contours 1.6 in 1..3 is 30
        assertEquals(20, root.requireViewById<SeekBar>(R.id.seek_width).progress)
        assertEquals(30, root.requireViewById<SeekBar>(R.id.seek_contours).progress)
        // details 100 in 0..150 is 66.7, shown as 67; the shadows slider's 20 matches blackness
        // 0.2 in 0..1.
        assertEquals(67, root.requireViewById<SeekBar>(R.id.seek_details).progress)
        assertEquals(20, root.requireViewById<SeekBar>(R.id.seek_shadows).progress)
        // Setting the progress directly changes the fine tune's value: 10 percent of the details
        // range 0..150 is 15.
        root.requireViewById<SeekBar>(R.id.seek_details).progress = 10
        assertEquals(15f, fineTune.getDetailsLevel(), 0.01f)
        // background blur on and off
        val bg = root.requireViewById<View>(R.id.btn_bg)
        assertTrue(bg.isShown)
        // The background starts enabled, and each tap flips it, so two taps bring it back.
        assertTrue(fineTune.isBackgroundEnabled)
        bg.performClick()
        assertFalse(fineTune.isBackgroundEnabled)
        bg.performClick()
        assertTrue(fineTune.isBackgroundEnabled)
        // done: the drawing and its outline are written and uploaded with the cropped original
        root.requireViewById<View>(R.id.btn_done).performClick()
        // The drawing file is checked straight after the click without waiting, so it is written
        // before the click returns, while the uploads below are polled.
        assertTrue(File(main.filesDir, "presets/preset.png").exists())
        assertEquals(true, AppConfig.currentImage?.isPersonalPhoto)
        waitFor { main.supportFragmentManager.findFragmentByTag(ProjectCreationFragment.TAG) }
        // Waits for at least three uploads; the first goes to /me/gallery/image, and each carries
        // one file, named image, outline and original in that order.
        val uploads = waitFor { server.uploads().takeIf { it.size >= 3 } }
        assertEquals("/me/gallery/image", uploads[0].path)
        assertEquals(listOf("image", "outline", "original"), uploads.map { it.files.single().name })
    }

    @Test
    fun cropImageCutsTheSquareAroundTheGivenRect() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val source = File(app.cacheDir, "wide.png")
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .let { b -> source.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The source is 400 by 200 and the initial rect runs from 250,50 to 350,150, a 100 by 100
        // square, which is the output size checked below.
        val intent = Intent(app, CropImageActivity::class.java).putExtra(CropImageActivity.SOURCE_URL, Uri.fromFile(source).toString())
            .putExtra(CropImageActivity.INIT_RECT_LEFT, 250f).putExtra(CropImageActivity.INIT_RECT_TOP, 50f)
            .putExtra(CropImageActivity.INIT_RECT_RIGHT, 350f).putExtra(CropImageActivity.INIT_RECT_BOTTOM, 150f)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, intent).setup().get()
        assertEquals("Position your photo", cropper.requireViewById<TextView>(R.id.title).text.toString())
        cropper.requireViewById<View>(R.id.btn_crop).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        // The cropper finishes itself after setting its result.
        assertTrue(cropper.isFinishing)
        val out = File(app.cacheDir, CropImageActivity.FILE_NAME).inputStream().use { android.graphics.BitmapFactory.decodeStream(it) }
        assertEquals(100, out.width)
        assertEquals(100, out.height)
        // the crop's position comes back, for the next crop of the same photo
        val info = shadowOf(cropper).resultIntent.getSerializableExtra(CropImageActivity.MATRIX_INFO) as com.yalantis.ucrop.model.MatrixInfo
        // The left edge comes back as 250, within half a pixel, the same left as the rect given in
        // the intent.
        assertEquals(250f, info.left, 0.5f)
    }

}
