package com.solroro.studio.screens.creation

import android.graphics.Bitmap
import android.graphics.Color
import com.solroro.studio.AppStartTest
import com.solroro.studio.services.ImageProcessingSvc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules the artwork selector's photo editor rests on: the strong background blur it offers. */
class ArtworkSelectorTest : AppStartTest() {

    @Test
    fun backgroundBlurIsStrong() {
        // a sharp black and white edge down the middle
        val image = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 120) for (y in 0 until 60) setPixel(x, y, if (x < 60) Color.BLACK else Color.WHITE)
        }
        val blurred = ImageProcessingSvc(RuntimeEnvironment.getApplication()).blurBackgroundStrong(image)
        assertNotNull(blurred)
        assertEquals(image.width to image.height, blurred!!.width to blurred.height)
        val gray = { x: Int -> Color.red(blurred.getPixel(x, 30)) }
        assertTrue("edge smoothed: ${gray(58)} ${gray(61)}", gray(58) in 40..215 && gray(61) in 40..215)
        assertTrue("far from the edge unchanged", gray(0) < 10 && gray(119) > 245)
    }
}
