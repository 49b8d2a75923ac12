package com.solroro.studio.screens.space

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** An experience's space: its feed page by page, and a guest who wants to post. */
@Config(qualifiers = "w411dp-h1400dp")
class SpaceFeedTest : SpaceTestBase() {

    @Test
    fun theExperiencesSpaceShowsItsPostsPageByPage() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        for (i in 1..25) post("p$i", bob, "Sunflower post %02d".format(i), i)
        // another space's post is not in this feed
        post("x1", bob, "Elsewhere post", 30); server.posts["x1"]!!.put("space", "s2")

        val lines = openSpace("Sunflower post 25")
        assertTrue(lines.toString(), shows("Sunflower post 25", lines) && shows("bob", lines))
        assertFalse(shows("Sunflower post 01", lines) || shows("Elsewhere post", lines))

        // near the end of the first page (20 posts) the next one is asked for
        scrollToTheNextPageUntil("Sunflower post 01")
        assertTrue(screen().toString(), shows("Sunflower post 01"))
    }

    @Test
    fun afterAPullThatFailedOfflineTheFeedStillPagesIn() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        for (i in 1..25) post("p$i", bob, "Sunflower post %02d".format(i), i)
        openSpace("Sunflower post 25")
        // a pull is taken 30 s after the last load; this one fails, the server out of reach
        Thread.sleep(31_000)
        server.stop()
        pullDown("Sunflower post 25") { false }
        server.start()
        // the end of the first page (20 posts) still asks for the next one
        scrollToTheNextPageUntil("Sunflower post 01")
        assertTrue(screen().toString(), shows("Sunflower post 01"))
    }

    @Test
    fun aGuestWhoAddsAPostIsSentToLogIn() {
        seedExperience(level = 1)
        post("p1", author("bob@example.com", "bob"), "Sunflower post 01", 1)
        openSpace("Sunflower post 01")

        press("Space add post") { shows("Space post access denied") }
        assertTrue(everything().toString(), shows("Space post access denied"))
        tap("Space post access denied user") { route().startsWith("Login") }
        assertTrue(route(), route().startsWith("Login"))
    }
}
