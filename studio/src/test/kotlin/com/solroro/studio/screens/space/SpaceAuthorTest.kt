/*
 * Covers an author's page and opening space comments from a notification. The first test seeds
 * three posts, moves one to a second space, opens the space and taps an author, and then expects
 * only that author's posts from both spaces. The notification tests post a comment notification
 * through the app's own notifications service. They take its content intent from the shadow
 * notification manager and start a new activity with that intent. So the screen the app opens
 * depends only on the intent built from the notification data.
 */
package com.solroro.studio.screens.space

import android.Manifest
import android.app.NotificationManager
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NotificationsSvc
import com.solroro.studio.solroroApp.SolroroAppScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A post's author (their posts across spaces, and a visit to a post's experience), and comments from a notification. */
@Config(qualifiers = "w411dp-h1400dp")
class SpaceAuthorTest : SpaceTestBase() {

    @Test
    fun openAnAuthorThenVisitTheExperienceOfTheirPost() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        val cy = author("cy@example.com", "cy")
        post("p1", bob, "Sunflower post 01", 1)
        post("p2", cy, "Cy post 02", 2)
        // The third post is moved to space s2 after it is created, so the author's page must
        // gather posts across spaces.
        post("p3", bob, "Bob elsewhere 03", 3); server.posts["p3"]!!.put("space", "s2")
        openSpace("Sunflower post 01")

        tap("bob") { l -> route().startsWith("SpaceScreen") && "text: Bob elsewhere 03" in l }
        val lines = screen()
        assertTrue(lines.toString(), "text: Bob elsewhere 03" in lines && "text: Sunflower post 01" in lines)
        // A post by another author in the same space must not appear on this author's page.
        assertFalse("text: Cy post 02" in lines)

        tap("Space visit experience") { route().startsWith("ExpPage") }
        assertTrue(route(), route().startsWith("ExpPage"))
    }

    /** A comment notification the app shows for [data] (the messaging service's), and the app started from its tap. */
    private fun openFromNotification(data: Map<String, String>) {
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        online()
        val app = RuntimeEnvironment.getApplication()
        // Grants the notification permission to the shadow application, so the service can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The payload is the caller's data plus a comment channel, title and body. single() below
        // fails unless exactly one notification was posted.
        runBlocking { svc<NotificationsSvc>().showNotification(data + mapOf("channelId" to "SPACE_POST_COMMENT", "title" to "bob", "body" to "Bob says hi")) }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        // Replaces the test's activity with one built and set up from the notification's saved
        // intent, then ends its splash animation through the view model.
        activity = Robolectric.buildActivity(SolroroAppScreen::class.java, intent).setup().get()
        activity.viewModel.splashAnimationEnded()
    }

    @Test
    fun aCommentNotificationOpensThePostsComments() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 1)
        comment("c1", "p1", bob, "Bob says hi")
        // The data names post p1 in space s1, so the app should open that post's comments.
        openFromNotification(mapOf("spacePostId" to "p1", "spaceId" to "s1", "experienceId" to "e1", "postAccessLevel" to "1"))
        val lines = waitFor({ l -> route().startsWith("SpaceCommentsScreen") && listed("Bob says hi", l) })
        assertTrue(route(), route().startsWith("SpaceCommentsScreen"))
        assertTrue(lines.toString(), listed("Bob says hi", lines))
    }

    @Test
    fun aReplyNotificationOpensTheCommentsReplies() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 2)
        comment("c1", "p1", bob, "Bob says hi")
        comment("c2", "p1", bob, "Bob again")
        // r1 is a reply whose parent is comment c1. c1's commentsCount is set by hand to match its
        // one reply.
        comment("r1", "c1", author("cy@example.com", "cy"), "Cy answers"); server.comments["c1"]!!.put("commentsCount", 1)
        // For a reply, spacePostId carries the comment's id, c1, and isReply is "true".
        openFromNotification(mapOf("spacePostId" to "c1", "spaceId" to "s1", "experienceId" to "e1", "postAccessLevel" to "1", "isReply" to "true"))
        // centreOf throws when the text is not within the window, so success means the text is on
        // screen.
        fun inWindow(text: String) = runCatching { centreOf(text) }.isSuccess
        val lines = waitFor({ l -> route().startsWith("SpaceRepliesScreen") && inWindow("Cy answers") && "text: Space comments replies top" in l })
        assertTrue(route(), route().startsWith("SpaceRepliesScreen"))
        // the comment replied to heads its replies; the post's other comments (slid out of the window) are not among them
        assertTrue(lines.toString(), inWindow("Bob says hi") && inWindow("Cy answers") && "text: Space comments replies top" in lines)
        // c1's sibling comment must not be in view on the replies screen.
        assertFalse(lines.toString(), inWindow("Bob again"))
    }
}
