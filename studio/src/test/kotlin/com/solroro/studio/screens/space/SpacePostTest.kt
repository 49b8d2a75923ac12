package com.solroro.studio.screens.space

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import com.solroro.studio.components.space.addPost.AddSpacePostViewModel
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** My posts in an experience's space: one added from the gallery with a caption, one cancelled, one deleted. */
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
        // the camera screen under the picker asked for the camera, which the test doesn't grant: the app says so
        waitFor({ shows("Space permission") })
        tap("Cancel") { !shows("Space permission") }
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
    fun addAPostFromTheCameraWithACaption() {
        seedExperience()
        post("p1", author("bob@example.com", "bob"), "Sunflower post 01", 1)
        signedIn("me@example.com")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openSpace("Sunflower post 01")

        press("Space add post") { shows("Space add post camera") }
        press("Space add post camera") { l -> l.any { it.endsWith(": Space camera") } }
        // the shutter's frame is read back from the camera's GL preview, on a device only: the test hands a portrait
        // frame in where the camera view reports it
        val frame = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        viewModelOf(AddSpacePostViewModel::class.java).uiState.listener.onPictureTaken(frame)
        waitFor({ runCatching { field() }.isSuccess })
        send("Snap") { l -> server.posts.size == 2 && "text: Snap" in l }
        val added = server.posts.values.last()
        assertEquals("Snap", added.getString("message"))
        assertEquals(1, added.getJSONArray("mediaItems").length())
        // what went up is the square the camera code cut from the portrait frame
        val image = server.uploads().last().files.single().bytes.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(image.width, image.height)
        assertTrue(screen().toString(), "text: Snap" in screen())
    }

    @Test
    fun cancelWhileAddingAPostSendsNothing() {
        seedExperience()
        post("p1", author("bob@example.com", "bob"), "Sunflower post 01", 1)
        signedIn("me@example.com")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openSpace("Sunflower post 01")
        fun camera(l: List<String>) = l.any { it.endsWith(": Space camera") }

        // the camera screen opens from the method selector; back leaves it for the selector
        press("Space add post") { shows("Space add post camera") }
        press("Space add post camera") { l -> camera(l) }
        assertTrue(screen().toString(), camera(screen()))
        back { l -> !camera(l) }
        assertTrue(screen().toString(), shows("Space add post camera"))
        // the selector's close icon, under its two choices
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        fun SemanticsNode.says(text: String): Boolean = config.getOrNull(SemanticsProperties.Text)?.joinToString() == text || children.any { it.says(text) }
        val left = clickable.last { it.says("Space add post camera") }.boundsInWindow
        val right = clickable.last { it.says("Space add post gallery") }.boundsInWindow
        clickable.filter { it.boundsInWindow.top >= left.bottom && it.boundsInWindow.left >= left.left && it.boundsInWindow.right <= right.right }
            .minBy { it.boundsInWindow.width * it.boundsInWindow.height }.act { l -> !shows("Space add post camera", l) }
        assertFalse(screen().toString(), shows("Space add post camera"))
        assertTrue(shows("Sunflower post 01"))
        assertEquals(setOf("p1"), server.posts.keys)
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
