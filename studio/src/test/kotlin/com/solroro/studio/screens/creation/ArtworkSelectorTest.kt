/*
 * Covers two parts of a creation's artwork. The first test opens a creation, switches to the
 * artwork tab and picks a gallery artwork, checking what the selector's state holds. The second
 * test calls the image service's strong background blur directly on a synthetic bitmap and
 * measures pixels on either side of a hard edge.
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

/** The artwork selector of a creation: a gallery artwork, and the strong background blur its photo editor offers. */
@Config(qualifiers = "w411dp-h1400dp")
class ArtworkSelectorTest : CreationTestBase() {

    @Test
    fun galleryArtworkIsPicked() {
        // Serves the experience with the Rose and Vase gallery artworks and their images.
        seed()
        openSelector()
        // The selector state of the creation screen's view model is read directly rather than
        // through the UI.
        val selector = vm<CreationViewModel>().artworkSelectorUIState!!
        press("Rose") { selector.selectedArtworkImage != null }
        val selected = selector.selectedArtworkImage!!.artworkImage
        assertEquals("Rose" to ArtworkType.Gallery, selected.name to selected.type)
        // Rose is served with the Outline and Shades layers, so both names must reach the picked
        // artwork.
        assertTrue(selected.traceLayers.map { it.name }.toString(), selected.traceLayers.map { it.name }.containsAll(listOf("Outline", "Shades")))
    }

    @Test
    fun backgroundBlurIsStrong() {
        // a sharp black and white edge down the middle
        val image = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).apply {
            // Columns 0 to 59 are black and 60 to 119 are white, so the edge lies between x = 59
            // and x = 60.
            for (x in 0 until 120) for (y in 0 until 60) setPixel(x, y, if (x < 60) Color.BLACK else Color.WHITE)
        }
        val blurred = ImageProcessingSvc(RuntimeEnvironment.getApplication()).blurBackgroundStrong(image)
        assertNotNull(blurred)
        assertEquals(image.width to image.height, blurred!!.width to blurred.height)
        // The bitmap is black and white, so its red channel serves as the grey level, read along
        // the middle row, y = 30.
        val gray = { x: Int -> Color.red(blurred.getPixel(x, 30)) }
        // Columns 58 and 61 are one pixel from the edge; each must have moved off pure black or
        // white into 40 to 215.
        assertTrue("edge smoothed: ${gray(58)} ${gray(61)}", gray(58) in 40..215 && gray(61) in 40..215)
        // Columns 0 and 119, about 60 px from the edge, must stay close to black and white.
        assertTrue("far from the edge unchanged", gray(0) < 10 && gray(119) > 245)
    }
}
