package com.solroro.canvas.drawing

import android.graphics.BitmapFactory
import android.widget.TextView
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.rotateAndCrop
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.PaintingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The paint stage: its first tap on "paint" plays the painting tutorial, whose end opens the painting guide. */
class PaintingTest : ProjectFlowTest() {

    @Test
    fun firstPaintTapPlaysTheTutorialThenTheGuideNamesTheTubes() {
        // the project's kit names its tubes
        server.putFile("kit/k1", """{"kit":{"version":"k1","product":"canvas","tubeSet":"TS1","colors":[{"id":"T1","name":"Cadmium red"},{"id":"T2","name":"Titanium white"},{"id":"T3","name":"Payne's grey"}]}}""")
        server.putFile("tutorials/stage/stPaint", stage("Painting", """{"type":"PaintScreen","title":"Paint it","secondaryTitle":"","actionButton":"Paint",
            "thumbnails":[],"params":{"username":"","userLocation":"","userQuote":"","techniques":[],"slideshow":"","productId":"","id":"a1"}}"""))
        server.putFile("tutorials/slideshow/paintTut", """{"slideshow":{"createdAt":"","description":"","id":"paintTut","lastUpdate":"","name":"Painting","title":"Painting",
            "slides":[{"aspectRatio":1.0,"name":"s1","type":"Image","params":{"url":"https://media.example/img/image.png"}},
                      {"aspectRatio":1.0,"name":"s2","type":"Image","params":{"url":"https://media.example/img/outline.png"}}]}}""")
        val main = resume("paint")
        // the tutorial with its two slides; on the last one Next shows and leads on
        main.playFirstAction(main.stagePage(), 2)
        // the guide: one stain per colour that is not grey; a stain names the kit's tubes to pour
        val guide = main.shown<PaintingFragment>(PaintingFragment.TAG)
        val stains = guide.requireView().requireViewById<android.view.ViewGroup>(R.id.color_strains_container)
        assertEquals(1, stains.childCount)
        stains.getChildAt(0).performClick()
        val box = waitFor { main.supportFragmentManager.fragments.lastOrNull { it is DialogBoxFragment && it.isResumed }?.view }
        assertEquals("Pour Cadmium red and Titanium white", box.requireViewById<TextView>(R.id.body_text).text.toString())
    }

    /** A guide's stain drawn at a random turn of 0 degrees: the decoded stain is not recycled. */
    @Test
    fun stainTurnedByZeroDegreesKeepsItsBitmap() {
        val stain = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().resources, R.drawable.color_stain_blend)
        stain.rotateAndCrop(0f)
        assertFalse(stain.isRecycled)
    }
}
