package com.solroro.studio.screens.space

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A post's comments opened from the space feed: adding a comment, deleting my own comment. */
@Config(qualifiers = "w411dp-h1400dp")
class SpaceCommentsTest : SpaceTestBase() {

    @Test
    fun addACommentToAPost() {
        seedExperience()
        post("p1", author("bob@example.com", "bob"), "Sunflower post 01", 1)
        signedIn("me@example.com")
        val me = server.findUser("me@example.com")!!.also { it.username = "meg" }.id
        openSpace("Sunflower post 01")

        press("Sunflower post 01") { runCatching { field() }.isSuccess }
        send("Lovely") { l -> listed("Lovely", l) }
        val added = server.comments.values.single()
        assertEquals(listOf("p1", me, "Lovely"), listOf(added.getString("parentEntityId"), added.getString("author"), added.getString("message")))
        assertTrue(screen().toString(), listed("Lovely"))

    }

    @Test
    fun deleteMyOwnComment() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        signedIn("me@example.com")
        val me = server.findUser("me@example.com")!!.also { it.username = "meg" }.id
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 2)
        comment("c1", "p1", bob, "Bob says hi")
        comment("c2", "p1", me, "Mine to remove")
        openSpace("Sunflower post 01")

        press("Sunflower post 01") { l -> listed("Mine to remove", l) }
        // only my comment has a delete icon on its author row
        clickRightOf("meg") { shows("Space delete comment") }
        tap("Remove") { l -> !listed("Mine to remove", l) }
        assertFalse(screen().toString(), listed("Mine to remove"))
        assertEquals(setOf("c1"), server.comments.keys)
        assertTrue(listed("Bob says hi"))
    }
}
