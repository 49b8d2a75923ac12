/*
 * Drives the artwork selector as a user would to make a text artwork: it opens the Artwork tab,
 * passes the editor's hint, types a word, picks the second font in the carousel and presses Done.
 * It then reads the saved item back from the text images service, so the check covers what was
 * stored and not only what the screen shows.
 */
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Text artworks in the artwork selector: typed, set in a font, saved. */
@Config(qualifiers = "w411dp-h1400dp")
class TextArtworkTest : CreationTestBase() {

    @Test
    fun textArtworkIsTypedWithAFontAndSaved() {
        seed(personalPhotoAccessLevel = 1)
        openSelector()
        press("Artwork tab") { l -> shows("Add", l) }
        drawn()
        tap("Add") { l -> shows("Got it", l) }
        press("Got it") { l -> shows("Editor done", l) }
        type("Hello")
        // the second font of the carousel
        val fonts = nodes().first { n -> n.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null && n.children.size > 1 &&
            n.children.all { it.config.getOrNull(SemanticsActions.OnClick) != null } }
        // The carousel is found as the horizontally scrollable node with more than one child, all
        // of them clickable; index 1 picks the second font, which the last check matches against
        // TextEditorFonts.fonts[1].
        fonts.children[1].config[SemanticsActions.OnClick].action!!.invoke()
        // One second gives the font choice time to reach the editor before Done saves the artwork.
        waitFor(seconds = 1)
        val selector = vm<CreationViewModel>().artworkSelectorUIState!!
        // Done hides the text editor, so its visibility flag turning false marks that the artwork
        // was saved and selected.
        press("Editor done") { !selector.textEditorVisibility }
        assertEquals(ArtworkType.Text, selector.selectedArtworkImage!!.artworkImage.type)
        val saved = selector.selectedArtworkImage!!.artworkImage.id
        // The configuration is read from the service in the Koin container, not from the screen.
        val item = GlobalContext.get().get<TextImagesDataSvc>().getArtworkImageWithId(saved)!!
        val configuration = item.configuration as TextImagesDataSvc.TextItemConfiguration
        // Text and font are compared as one pair, so a failure shows both stored values at once.
        assertEquals("Hello" to TextEditorFonts.fonts[1].fontResource, configuration.text to configuration.fontResourceId)
    }
}
