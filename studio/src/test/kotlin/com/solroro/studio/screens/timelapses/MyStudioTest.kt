/*
 * Checks what the app does with an image shared into it from another app. The check runs against
 * an experience mystudio1 added to the server with a chosen personalPhotoAccessLevel.
 * shareImageIntoApp writes a PNG, runs ActionSendReceiverActivity with an ACTION_SEND intent, and
 * launches SolroroAppScreen with the intent that activity starts, as a fresh start would receive
 * it. The two tests differ only in the access level: 1 must lead to the cropper, 0 to a
 * members-only notice and no cropper.
 */
package com.solroro.studio.screens.timelapses

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.AppStartTest
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.solroroApp.ActionSendReceiverActivity
import com.solroro.studio.solroroApp.SolroroAppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The My studio tab: the saved photo artworks (list, preview, delete, share) and an image shared into the app. */
class MyStudioTest : AppStartTest() {

    /**
     * A getter, so the application is read again at each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The experience the app config names for My studio (appconfig.json: mystudio1). */
    private fun seedExperience(personalPhotoAccessLevel: Int = 1) {
        // Only personalPhotoAccessLevel varies between calls; it defaults to 1.
        server.addExperience(
            """{"id":"mystudio1","name":"My studio","accessLevel":0,"status":1,"isLive":false,
               "personalPhotoAccessLevel":$personalPhotoAccessLevel,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/ms.png"}},
               "instructor":{"id":"i1","name":"Ann Painter"},"description":"Your own artworks",
               "sessions":[{"id":"s1","introDuration":0,"video":{"duration":60,"url":"https://media.example/ms.mp4"}}],
               "images":[]}"""
        )
    }

    /** A photo artwork as the photo editor's Done saves it in an earlier session. */
    private fun seedPhoto(): String {
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val original = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // Returns the id that saveArtworkImage gives the new artwork, looked up through Koin's
        // global context.
        return GlobalContext.get().get<PhotoImagesDataSvc>()
            .saveArtworkImage("", ArtworkType.Photo, bitmap, original, listOf(), PhotoImagesDataSvc.PhotoItemConfiguration()).id
    }

    private fun openMyStudio() {
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("mystudio-home.png") { route().startsWith("HomeScreen") }
        GlobalContext.get().get<BottomBarSvc>().navigateToTab(BottomBarSvc.BottomBarTab.MyStudio)
        waitFor({ l -> l.any { "My studio" in it } })
    }

    /** Clicks the [n]th control after the node whose own text holds [text]: the grid's cells carry no label. */
    private fun clickAfter(text: String, n: Int, then: (List<String>) -> Boolean = { false }): List<String> {
        val all = nodes()
        // The last node whose text contains text marks where counting starts; clickable nodes
        // after it are counted from 1, so n = 1 is the first. An n past the end throws
        // IndexOutOfBoundsException.
        val at = all.indexOfLast { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.contains(text) == true }
        assertTrue("no \"$text\" on ${screen()}", at >= 0)
        all.drop(at + 1).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[n - 1].config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** An image shared from another app: ActionSendReceiverActivity hands it to the app's screen, a later start. */
    private fun shareImageIntoApp(): List<String> {
        // A 60x80 green PNG in the cache dir, passed as a file Uri in EXTRA_STREAM.
        val image = File(app.cacheDir, "shared.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
        // setup() takes the receiver through create, start and resume. The test then requires that
        // it started exactly one next activity and is finishing.
        val receiver = Robolectric.buildActivity(ActionSendReceiverActivity::class.java, send).setup().get()
        val appIntent = shadowOf(receiver).nextStartedActivity
        assertNotNull(appIntent)
        assertTrue(receiver.isFinishing)
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        // Replaces the shared activity field with a new SolroroAppScreen built from the receiver's
        // intent, so later waits and route() checks read this screen.
        activity = Robolectric.buildActivity(SolroroAppScreen::class.java, appIntent).setup().get()
        // The splash's end is signalled directly before the wait for content.
        activity.viewModel.splashAnimationEnded()
        // Waits for either outcome, so both tests can use this helper; each test then asserts
        // which one appeared.
        return waitFor({ l -> l.any { "Crop subtitle" in it || "Members only photos" in it } })
    }

    @Test
    fun sharedImageOpensTheCropper() {
        seedExperience()
        val lines = shareImageIntoApp()
        println(lines)
        // The cropper must show while the route is still HomeScreen.
        assertTrue(route(), route().startsWith("HomeScreen"))
        assertTrue(lines.toString(), lines.any { "Crop subtitle" in it })
    }

    @Test
    fun sharedImageAsksGuestToSubscribeWhenPhotosAreForMembers() {
        seedExperience(personalPhotoAccessLevel = 0)
        val lines = shareImageIntoApp()
        println(lines)
        assertTrue(lines.toString(), lines.any { "Members only photos" in it })
        // The members-only notice must replace the cropper, not come in addition to it.
        assertFalse(lines.toString(), lines.any { "Crop subtitle" in it })
    }
}
