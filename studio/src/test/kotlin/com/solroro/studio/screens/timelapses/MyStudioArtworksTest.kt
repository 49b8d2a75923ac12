/*
 * Runs the My studio tab's photo artworks from end to end: an artwork is saved through
 * PhotoImagesDataSvc before the app starts, then the test opens the tab, selects and previews that
 * artwork, checks what the share chooser carries, and deletes it. The grid cells carry no label,
 * so photoCell reaches them by their position after the "Add photo" text in the semantics tree.
 * Each step waits for the screen text the next step needs, so the presses must run in this order.
 */
package com.solroro.studio.screens.timelapses

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.screens.creation.CreationTestBase
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.PhotoImagesDataSvc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The My studio tab's saved photo artworks: listed, previewed, shared, deleted. */
@Config(qualifiers = "w411dp-h1400dp")
class MyStudioArtworksTest : CreationTestBase() {

    @Test
    fun savedPhotoIsPreviewedSharedAndDeleted() {
        server.addExperience(
            """{"id":"mystudio1","name":"My studio","accessLevel":0,"status":1,"isLive":false,"personalPhotoAccessLevel":1,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/ms.png"}},
               "instructor":{"id":"i1","name":"Ann Painter"},"description":"Your own artworks",
               "sessions":[{"id":"s1","introDuration":0,"video":{"duration":60,"url":"https://media.example/ms.mp4"}}],"images":[]}"""
        )
        // a photo artwork as the photo editor's Done saved it in an earlier session
        val photos = svc<PhotoImagesDataSvc>()
        // Both bitmaps are 40x40 in different colours, so the share check below can tell which one
        // went out: it expects the blue one.
        val bitmap = { color: Int -> Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) } }
        // The id is kept to prove, after the delete, that the store no longer holds the artwork
        // and not only that the screen stopped showing it.
        val id = photos.saveArtworkImage("", ArtworkType.Photo, bitmap(Color.RED), bitmap(Color.BLUE), listOf(), PhotoImagesDataSvc.PhotoItemConfiguration()).id
        local().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        online()
        // The app must reach HomeScreen first; the tab is then switched through BottomBarSvc
        // instead of a tap on the bottom bar.
        start("mystudio-artworks.png") { route().startsWith("HomeScreen") }
        svc<BottomBarSvc>().navigateToTab(BottomBarSvc.BottomBarTab.MyStudio)
        waitFor({ drawn(); shows("Artwork photo tab") })
        press("Artwork photo tab") { l -> shows("Add photo", l) }
        // the saved photo's cell follows the Add photo cell: a first tap selects it, a second opens its preview
        photoCell()
        photoCell { l -> shows("Artwork preview delete", l) }
        // the layer shown (the photo comes first) is shared as the receiving app reads it: a JPEG on white
        val app = RuntimeEnvironment.getApplication()
        // Drains every activity start recorded so far, so the peek in the next step can only see
        // the one the share button starts.
        while (shadowOf(app).nextStartedActivity != null) continue
        // peekNextStartedActivity leaves the intent queued, so the following line can still take
        // it.
        press("Artwork preview share") { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        // The chooser wraps the real send intent in EXTRA_INTENT; its MIME type and stream are
        // what the receiving app gets.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        val shared = app.contentResolver.openInputStream(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(40 to 40, shared.width to shared.height)
        // The centre pixel (20, 20) must be nearly pure blue: blue above 240 and red below 15,
        // which leaves room for JPEG loss. The pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(shared.getPixel(20, 20)), Color.blue(shared.getPixel(20, 20)) > 240 && Color.red(shared.getPixel(20, 20)) < 15)

        press("Artwork preview delete") { shows("Remove photo") }
        press("Remove") { shows("Artwork item deleted") }
        assertTrue(everything().toString(), shows("Artwork item deleted"))
        assertNull(photos.getArtworkImageWithId(id))
    }

    private fun photoCell(then: (List<String>) -> Boolean = { false }) {
        drawn()
        val all = nodes()
        val at = all.indexOfLast { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.contains("Add photo") == true }
        assertTrue("no Add photo on ${screen()}", at >= 0)
        // Takes the first clickable node after the last "Add photo" text in the order nodes()
        // returns, so the saved photo's cell must come right after that label.
        val cell = all.drop(at + 1).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        assertNotNull("no photo cell on ${screen()}", cell)
        cell!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor({ drawn(); then(everything()) }, 10)
    }
}
