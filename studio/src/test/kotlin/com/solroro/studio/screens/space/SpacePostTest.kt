package com.solroro.studio.screens.space

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** My posts in an experience's space: one added from the gallery with a caption, one deleted. */
@Config(qualifiers = "w411dp-h1400dp")
class SpacePostTest : SpaceTestBase() {

    @Test
    fun addAPostFromTheGalleryWithACaption() {
        seedExperience()
        post("p1", author("bob@example.com", "bob"), "Sunflower post 01", 1)
        signedIn("me@example.com")
        openSpace("Sunflower post 01")

        press("Space add post") { shows("Space add post gallery") }
        press("Space add post gallery")
        // the system's picker answers with an image of the device
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(png(Color.RED, 300)) }
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker started")
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor({ shows("Crop subtitle") })
        tap("Crop") { runCatching { field() }.isSuccess }

        // an empty caption: the send icon does nothing
        send("")
        assertTrue(server.posts.keys.toString(), server.posts.size == 1)
        send("Sunny") { l -> server.posts.size == 2 && "text: Sunny" in l }
        val added = server.posts.values.last()
        assertEquals("Sunny", added.getString("message"))
        assertEquals(1, added.getJSONArray("mediaItems").length())
        assertTrue(screen().toString(), "text: Sunny" in screen())
    }

    @Test
    fun deleteMyOwnPost() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        signedIn("me@example.com")
        val me = server.findUser("me@example.com")!!.also { it.username = "meg" }.id
        post("p1", bob, "Sunflower post 01", 1)
        post("p2", me, "My post 02", 2)
        openSpace("My post 02")

        // the delete icon on my post's author row
        clickRightOf("meg") { shows("Space delete") }
        tap("Remove") { l -> "text: My post 02" !in l }
        assertFalse(screen().toString(), "text: My post 02" in screen())
        assertEquals(setOf("p1"), server.posts.keys)
        assertTrue(shows("Sunflower post 01"))
    }
}
