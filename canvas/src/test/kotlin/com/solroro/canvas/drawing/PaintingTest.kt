package com.solroro.canvas.drawing

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.R
import com.solroro.canvas.View.Fragment.PaintingFragment
import com.solroro.canvas.View.Fragment.SlideViewerFragment
import com.solroro.canvas.View.Fragment.StageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The paint stage: its first tap on "paint" plays the painting tutorial slideshow. */
class PaintingTest : ProjectFlowTest() {

    @Test
    fun firstPaintTapPlaysThePaintingTutorial() {
        server.putFile("tutorials/stage/stPaint", stage("Painting", """{"type":"PaintScreen","title":"Paint it","secondaryTitle":"","actionButton":"Paint",
            "thumbnails":[],"params":{"username":"","userLocation":"","userQuote":"","techniques":[],"slideshow":"","productId":"","id":"a1"}}"""))
        server.putFile("tutorials/slideshow/paintTut", """{"slideshow":{"createdAt":"","description":"","id":"paintTut","lastUpdate":"","name":"Painting","title":"Painting",
            "slides":[{"aspectRatio":1.0,"name":"s1","type":"Image","params":{"url":"https://media.example/img/image.png"}},
                      {"aspectRatio":1.0,"name":"s2","type":"Image","params":{"url":"https://media.example/img/outline.png"}}]}}""")
        val main = resume("paint")
        val page = main.stagePage()
        val feed = page.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        feed.scrollToPosition(2)
        waitFor { feed.findViewHolderForAdapterPosition(2)?.itemView }.requireViewById<View>(R.id.items_container).performClick()
        // the tutorial with its two slides (reaching its end under Robolectric: see the report)
        val tutorial = main.shown<SlideViewerFragment>(SlideViewerFragment.TAG)
        waitFor { tutorial.adapter?.takeIf { it.itemCount >= 2 } }
    }
}
