/*
 * Each test signs in through laterStart and opens the main menu, then drives screens by tapping
 * labelled nodes, typing, or touching points computed from dp sizes. It checks results against
 * server's records of users, event members and uploads. Server data a screen reads (event, feed,
 * another user, avatar files) is added before laterStart. The two avatar tests share
 * chooseAvatarAs and tapCell, which find the subtitle and the grid by their semantics, so they
 * depend on the profile screen's layout sizes.
 */
package com.solroro.studio.screens.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import coil.Coil
import com.solroro.studio.services.EventsSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Joining an event by its code (from the menu); the profile screen: username rules, a stock avatar, a cropped photo. */
class EventAndProfileTest : AccountTest() {

    @Test
    fun joinAnEventByItsCode() {
        // The event's feed evfeed is added too; the right code opens it as the ExpFeed screen.
        server.addEvent("""{"id":"ev1","unlockCode":"4321","enabled":true,"loginRequired":false,"feed":"evfeed"}""")
        server.addFeed("""{"id":"evfeed","name":"Event feed","protected":false,"feedItems":[]}""")
        laterStart("eve@example.com")
        openMenu()
        tap("Menu item join event") { route() == ScreenRoute.JoinEvent.route }
        // A wrong code first; typeLast sets the field's whole text, so the right code below
        // replaces this one rather than being appended.
        typeLast("1111")
        waitFor({ shows("Event not found") }, 10)
        assertTrue("an unknown code is refused", shows("Event not found"))
        typeLast("4321")
        waitFor({ route() == ScreenRoute.ExpFeed.route }, 10)
        assertEquals(ScreenRoute.ExpFeed.route, route())
        assertEquals("ev1", svc<EventsSvc>().getCurrentEvent()?.id)
        // Found by email, since the server chose the id; membership is checked by that id.
        val eve = server.users.values.first { it.email == "eve@example.com" }
        assertTrue(server.eventMembers["ev1"].orEmpty().contains(eve.id))
    }

    @Test
    fun usernameRules() {
        server.addUser("tom@example.com")
        // Giving tommy to another account makes the second try below hit the taken-name rule.
        server.users.values.first { it.email == "tom@example.com" }.username = "tommy"
        laterStart("pat@example.com")
        openMenu()
        tap("Menu item edit profile") { route() == ScreenRoute.Personalization.route }
        type("abc")
        // abc has 3 characters, below the 4 to 30 range in the message.
        tap("Personalization save") { shows("characters long") }
        assertTrue("too short refused", shows("The username must be 4 to 30 characters long."))
        // Got it dismisses the message before the next name is typed.
        tap("Got it")
        type("tommy")
        tap("Personalization save") { shows("is already taken") }
        assertTrue("a taken name refused", shows("The username tommy is already taken."))
        tap("Got it")
        type("patty")
        // Waits on the server's record, so the test goes on only once the save has reached it.
        tap("Personalization save") { server.users.values.first { it.email == "pat@example.com" }.username == "patty" }
        assertEquals("patty", server.users.values.first { it.email == "pat@example.com" }.username)
    }

    /**
     * A square PNG of one colour, 64 px by default: served as a stock avatar or written as a
     * device photo.
     */
    private fun png(color: Int, size: Int = 64): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Turns dp into the pixel coordinates touch takes, using the screen's density.
     */
    private fun dp(value: Float) = value * activity.resources.displayMetrics.density

    /** The menu's "edit profile", a username typed, then the avatar button (its circle stands 35-173 dp under the subtitle). */
    private fun chooseAvatarAs(username: String) {
        openMenu()
        tap("Menu item edit profile") { route() == ScreenRoute.Personalization.route }
        type(username)
        val subtitle = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Personalization subtitle" }.boundsInWindow
        // 100 dp under the subtitle's bottom falls inside the circle's 35 to 173 dp span, at the
        // subtitle's horizontal centre.
        touch(activity.window.decorView, subtitle.center.x, subtitle.bottom + dp(100f))
        waitFor({ route() == ScreenRoute.PersonalizationChooseAvatar.route }, 10)
        assertEquals(ScreenRoute.PersonalizationChooseAvatar.route, route())
    }

    /** Taps the avatar grid's [index]th cell (3 columns; 38 dp at the sides, 21 dp on top, 24 dp gaps). */
    private fun tapCell(index: Int) {
        val grid = nodes().last { it.config.getOrNull(SemanticsProperties.CollectionInfo) != null }.boundsInWindow
        // Cell side is the grid width less 76 dp of side margins and 48 dp for two gaps, over 3
        // columns: a 411 dp grid gives (411 - 124) / 3, about 95.7 dp.
        val side = (grid.width - dp(76f + 48f)) / 3
        // Column is index % 3 and row index / 3; each step adds one side and a 24 dp gap, and side
        // / 2 centres the touch. Index 1 is column 1, row 0.
        touch(activity.window.decorView, grid.left + dp(38f) + index % 3 * (side + dp(24f)) + side / 2,
            grid.top + dp(21f) + index / 3 * (side + dp(24f)) + side / 2)
    }

    @Test
    fun chooseAStockAvatar() {
        // Coil's loader is one a JVM: an earlier test's would watch that test's network (offline here)
        Coil.reset()
        online()
        // fox is listed first, so it lands in cell 1 right after the add-photo cell; the save
        // below expects fox.
        server.putFile("avatars.json", """{"avatars":[{"id":"fox","url":"https://site.artsvc.example/fox.png"},{"id":"owl","url":"https://site.artsvc.example/owl.png"}]}""")
        server.putFile("fox.png", png(Color.RED)).putFile("owl.png", png(Color.BLUE))
        laterStart("ava@example.com")
        chooseAvatarAs("avalon")
        // the first stock avatar follows the add-photo button; it takes taps once its image has loaded
        for (i in 0 until 5) if (route() != ScreenRoute.Personalization.route) {
            // At most 5 tries; once the route is Personalization, the check above skips the rest.
            tapCell(1)
            waitFor({ route() == ScreenRoute.Personalization.route }, 3)
        }
        assertEquals(ScreenRoute.Personalization.route, route())
        val ava = server.users.values.first { it.email == "ava@example.com" }
        // ava is the server's own record, so the wait sees avatar change as the save arrives.
        tap("Personalization save") { ava.avatar != null }
        assertEquals("fox", ava.avatar)
        assertEquals("avalon", ava.username)
    }

    @Test
    fun cropADevicePhotoForTheAvatar() {
        laterStart("cy@example.com")
        chooseAvatarAs("cyrano")
        // Cell 0 is the add-photo button: it starts a picker for a result instead of a new route.
        tapCell(0)
        waitFor({ shadowOf(activity).peekNextStartedActivityForResult() != null }, 5)
        // Takes the started intent off the queue that peek only looked at.
        val picker = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker started")
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val photo = File(activity.cacheDir, "me.png").apply { writeBytes(png(Color.GREEN, 300)) }
        // Answers the picker with a file Uri to a 300 px green PNG, which leads to the crop
        // screen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor({ shows("Crop subtitle") }, 10)
        tap("Crop") { route() == ScreenRoute.Personalization.route }
        assertEquals(ScreenRoute.Personalization.route, route())
        val cy = server.users.values.first { it.email == "cy@example.com" }
        tap("Personalization save") { cy.avatar != null }
        // The cropped photo is uploaded, and the avatar is set to the uploaded file's address
        // under uploads rather than to a stock id.
        assertTrue(cy.avatar.toString(), cy.avatar!!.startsWith("https://media.example/uploads/"))
        // The latest upload holds exactly one file, named avatar; single fails if there are more.
        assertEquals("avatar", server.uploads().last().files.single().name)
    }
}
