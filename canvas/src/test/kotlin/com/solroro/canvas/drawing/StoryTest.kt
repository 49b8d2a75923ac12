/*
 * Checks that a story in a resumed project's base layer stage feed opens its story page and can be
 * liked. The server serves the stage with the story as its only action, plus the story's technique
 * slideshow, before the project is resumed.
 */
package com.solroro.canvas.drawing

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.View.Fragment.StageFragment
import com.solroro.canvas.View.Fragment.StoryPageFragment
import com.solroro.canvas.View.Fragment.TracingFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A story of the stage feed. */
class StoryTest : ProjectFlowTest() {

    @Test
    fun storyOfTheStageFeedOpensAndIsLiked() {
        // The feed holds only STORY_ACTION, so its story is the one action row.
        server.putFile("tutorials/stage/stBase", stage("BaseLayer", STORY_ACTION))
        server.putFile("tutorials/slideshow/tech1", SLIDESHOW)
        val main = resume("baselayer")
        // stagePage returns only once the same loaded StageFragment has stayed for ten polls.
        val page = main.stagePage()
        val feed = page.requireView().requireViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling lays out row 2, so its view holder exists for the wait below.
        feed.scrollToPosition(2)
        // the feed's list adds a gap (0) before its header (1): the first action is row 2
        val row = waitFor { feed.findViewHolderForAdapterPosition(2)?.itemView }
        row.requireViewById<View>(R.id.items_container).performClick()
        val story = main.shown<StoryPageFragment>(StoryPageFragment.TAG)
        val shown = waitFor { texts(story.requireView()).takeIf { "Wet on wet" in it } }
        assertTrue(shown, "Slow is smooth" in shown && "Anna" in shown)
        // Not liked before the tap, so the later assertion shows that the click stored it.
        assertFalse(AppConfig.isStoryLiked("story1"))
        story.requireView().requireViewById<View>(R.id.like_container).performClick()
        assertTrue(AppConfig.isStoryLiked("story1"))
    }
}
