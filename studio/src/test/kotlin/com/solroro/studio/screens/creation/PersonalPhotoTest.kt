package com.solroro.studio.screens.creation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.textEditor.TextEditorFonts
import com.solroro.studio.screens.photoEditor.FilterParamName
import com.solroro.studio.screens.photoEditor.PhotoEditorViewModel
import com.solroro.studio.services.ImageProcessingSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.services.TextImagesDataSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Personal photos in the artwork selector: members only; a member's photo is cropped and opens the photo editor. */
@Config(qualifiers = "w411dp-h1400dp")
class PersonalPhotoTest : CreationTestBase() {

    @Test
    fun guestIsSentToSubscribeForAPersonalPhoto() {
        seed(personalPhotoAccessLevel = 0)
        openSelector()
        press("Artwork photo tab") { l -> shows("Add photo", l) }
        press("Add photo") { l -> shows("Members only photos", l) }
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse("no picker for a guest: $asked", Intent.ACTION_GET_CONTENT in asked)
        press("Members project") { route() == ScreenRoute.Subscribe.route }
        assertEquals(ScreenRoute.Subscribe.route, route())
    }

    /** A member picks a photo from the device, crops it, and reaches the photo editor. */
    private fun openPhotoEditor(): List<String> {
        seed()
        openSelector(member = true)
        press("Artwork photo tab") { l -> shows("Add photo", l) }
        press("Add photo") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "me.png").apply { writeBytes(png(Color.BLUE, Color.YELLOW, 200)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor({ l -> shows("Crop subtitle", l) }, 10)
        return press("Crop") { l -> shows("Photo editor width", l) }
    }

    @Test
    fun memberPhotoIsCroppedAndOpensThePhotoEditor() {
        val lines = openPhotoEditor()
        listOf("width", "contours", "shadows", "details", "midtones").forEach { assertTrue(lines.toString(), shows("Photo editor $it", lines)) }
        val selector = vm<CreationViewModel>().artworkSelectorUIState!!
        assertTrue(File(selector.croppedImageUri!!.path!!).length() > 0)
    }

    /**
     * The editor loads the cropped photo, blurs its background (the button shows), and the user moves the midtones slider,
     * turns the sharp background on and presses Done: the photo is saved with its layers and selected in the grid. The filters
     * draw with OpenGL ES (an EGL context of the device): Robolectric's GL draws nothing, so the layers' pixels are not
     * checked here, only which layers and settings Done returns.
     */
    @Test
    fun photoEditorSettingsAndDoneReturnTheLayers() {
        openPhotoEditor()
        val editor = vm<PhotoEditorViewModel>()
        waitFor({ editor.uiState.showBgButton.value && !editor.uiState.showSpinner.value }, 15)
        assertTrue("background blur offered", editor.uiState.showBgButton.value)
        assertFalse("photo loaded", editor.uiState.showSpinner.value)
        // the app's default preset blurs the background: the button shows it off
        assertFalse(editor.uiState.backgroundEnabled.value)

        // a finger on the middle of the midtones slider's track (its thumb rests at the left end, position 0)
        val dp = activity.resources.displayMetrics.density
        val all = nodes()
        val title = all.indexOfLast { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == "Photo editor midtones" }
        val thumb = all.drop(title + 1).first { it.config.getOrNull(SemanticsActions.OnClick) != null }.boundsInWindow.center
        val trackEnd = activity.window.decorView.width - 27 * dp
        touch(activity.window.decorView, (thumb.x + trackEnd) / 2, thumb.y)
        waitFor({ drawn(); false }, 1)
        val midtones = editor.getSliderStateByFilterParam(FilterParamName.MidTones).value
        assertEquals(0.5f, midtones, 0.05f)

        // the background button: the unlabeled control at the top left of the preview, before the share button
        val controls = nodes().let { n -> n.take(n.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == "Photo editor width" }) }
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val background = controls[controls.size - 2].boundsInWindow.center
        touch(activity.window.decorView, background.x, background.y)
        waitFor({ drawn(); editor.uiState.backgroundEnabled.value }, 5)
        assertTrue("background on", editor.uiState.backgroundEnabled.value)

        val selector = vm<CreationViewModel>().artworkSelectorUIState!!
        press("Photo editor done") { selector.selectedArtworkImage?.artworkImage?.type == ArtworkType.Photo }
        val saved = selector.selectedArtworkImage?.artworkImage
        assertEquals(ArtworkType.Photo, saved?.type)
        assertFalse(shows("Photo editor width"))
        val names = saved!!.layers.map { it.name }
        assertEquals(names.toString(), setOf("Trace outline layer name", "Trace midtone layer name", "Trace grayscale layer name",
            "Trace shades layer name", "Trace inverted artwork layer name"), names.toSet())
        assertTrue(names.toString(), saved.layers.all { File(it.url.path!!).length() > 0 })
        val item = svc<PhotoImagesDataSvc>().getArtworkImageWithId(saved.id) as PhotoImagesDataSvc.SavedPhotoItem
        val filter = (item.configuration as PhotoImagesDataSvc.PhotoItemConfiguration).filter
        assertFalse("background kept sharp", filter.blur)
        assertEquals(0.8f * midtones, filter.spotLevels[0], 0.001f)
    }
}
