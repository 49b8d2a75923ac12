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

    private fun openSelector(member: Boolean? = null) {
        startExperience(member = member) { route().startsWith("Creation") }
        lessonLoaded()
        press("Creation artwork tab") { l -> shows("Rose", l) }
    }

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

    @Test
    fun memberPhotoIsCroppedAndOpensThePhotoEditor() {
        seed()
        openSelector(member = true)
        press("Artwork photo tab") { l -> shows("Add photo", l) }
        press("Add photo") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "me.png").apply { writeBytes(png(Color.BLUE, Color.YELLOW, 200)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor({ l -> shows("Crop subtitle", l) }, 10)
        val lines = press("Crop") { l -> shows("Photo editor width", l) }
        listOf("width", "contours", "shadows", "details", "midtones").forEach { assertTrue(lines.toString(), shows("Photo editor $it", lines)) }
        val selector = vm<CreationViewModel>().artworkSelectorUIState!!
        assertTrue(File(selector.croppedImageUri!!.path!!).length() > 0)
        val editor = vm<PhotoEditorViewModel>()
        editor.onSliderPositionChange(0.75f, FilterParamName.LineWidth)
        assertEquals(0.75f, editor.getSliderStateByFilterParam(FilterParamName.LineWidth).value, 0.001f)
    }
}
