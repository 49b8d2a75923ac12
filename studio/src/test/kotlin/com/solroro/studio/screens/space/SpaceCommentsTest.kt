package com.solroro.studio.screens.space

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A post's comments opened from the space feed: adding a comment (not an empty one), a reply, deleting my own comment; refused comments (a guest, a non-member, a server error). */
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
        // an empty comment: the send icon does nothing
        send("") { true }
        waitFor(seconds = 2)
        assertTrue(server.comments.toString(), server.comments.isEmpty())
        send("Lovely") { l -> listed("Lovely", l) }
        val added = server.comments.values.single()
        assertEquals(listOf("p1", me, "Lovely"), listOf(added.getString("parentEntityId"), added.getString("author"), added.getString("message")))
        assertTrue(screen().toString(), listed("Lovely"))
    }

    @Test
    fun replyToAComment() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 1)
        comment("c1", "p1", bob, "Bob says hi")
        signedIn("me@example.com")
        val me = server.findUser("me@example.com")!!.also { it.username = "meg" }.id
        openSpace("Sunflower post 01")

        press("Sunflower post 01") { l -> listed("Bob says hi", l) }
        // a tap on the comment opens its replies, then the reply icon of that comment, and a reply after its @name
        controlAt(centreOf("Bob says hi")).act { l -> "text: Space comments replies top" in l }
        replyIconOf("Bob says hi").act()
        send("Thanks", after = true) { l -> listed("@bob Thanks", l) }
        val reply = server.comments.values.last()
        assertEquals(listOf("c1", me, "Thanks", "bob"), listOf(reply.getString("parentEntityId"), reply.getString("author"),
            reply.getString("message"), reply.getJSONObject("replyToUser").getString("username")))
        assertEquals(2, server.comments.size)
        assertTrue(screen().toString(), listed("@bob Thanks"))
    }

    @Test
    fun replyByTheIconOfACommentInTheList() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 1)
        comment("c1", "p1", bob, "Bob says hi")
        signedIn("me@example.com")
        openSpace("Sunflower post 01")

        press("Sunflower post 01") { l -> listed("Bob says hi", l) }
        // the reply icon in the list (the comment shows again above the field), then a reply after its @name
        replyIconOf("Bob says hi").act { l -> l.count { it == "TextView: Bob says hi" } == 2 }
        send("Thanks", after = true) { server.comments.size == 2 }
        val reply = server.comments.values.last()
        assertEquals(listOf("c1", "Thanks", "bob"), listOf(reply.getString("parentEntityId"), reply.getString("message"),
            reply.getJSONObject("replyToUser").getString("username")))
    }

    /** Opens p1's comments (bob's c1) in a space of [level]; the field takes no text and says [placeholder]; taps it. */
    private fun tapTheRefusedField(level: Int, placeholder: String, then: () -> Boolean) {
        seedExperience(level)
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 1)
        comment("c1", "p1", bob, "Bob says hi")
        openSpace("Sunflower post 01")
        press("Sunflower post 01") { l -> listed("Bob says hi", l) }
        val edit = field()
        assertEquals(placeholder, edit.text.toString())
        val at = IntArray(2).also { edit.getLocationInWindow(it) }
        controlAt(Offset(at[0] + edit.width / 2f, at[1] + edit.height / 2f)).act { then() }
        assertEquals(setOf("c1"), server.comments.keys)
    }

    @Test
    fun aGuestWhoCommentsIsSentToLogIn() {
        tapTheRefusedField(1, "Space comments disabled for users placeholder") { route().startsWith("Login") }
        assertTrue(route(), route().startsWith("Login"))
    }

    @Test
    fun aNonMemberWhoCommentsInAMembersSpaceIsOfferedMembership() {
        signedIn("me@example.com")
        tapTheRefusedField(2, "Space comments disabled for members placeholder") { route().startsWith("Subscribe") }
        assertTrue(route(), route().startsWith("Subscribe"))
    }

    @Test
    fun aCommentTheServerRefusesIsOfferedAgain() {
        seedExperience()
        post("p1", author("bob@example.com", "bob"), "Sunflower post 01", 1)
        signedIn("me@example.com")
        openSpace("Sunflower post 01")
        press("Sunflower post 01") { runCatching { field() }.isSuccess }

        // the post went meanwhile: nothing is listed, a retry is offered; once the post is back, the retry sends it
        val gone = server.posts.remove("p1")!!
        send("Lovely") { shows("Something went wrong") }
        assertTrue(everything().toString(), shows("Something went wrong"))
        assertFalse(listed("Lovely"))
        assertTrue(server.comments.isEmpty())
        server.posts["p1"] = gone
        tap("Retry") { l -> listed("Lovely", l) }
        assertEquals(listOf("p1", "Lovely"), server.comments.values.single().let { listOf(it.getString("parentEntityId"), it.getString("message")) })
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
