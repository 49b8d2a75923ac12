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
        post("p3", bob, "Bob elsewhere 03", 3); server.posts["p3"]!!.put("space", "s2")
        openSpace("Sunflower post 01")

        tap("bob") { l -> route().startsWith("SpaceScreen") && "text: Bob elsewhere 03" in l }
        val lines = screen()
        assertTrue(lines.toString(), "text: Bob elsewhere 03" in lines && "text: Sunflower post 01" in lines)
        assertFalse("text: Cy post 02" in lines)

        tap("Space visit experience") { route().startsWith("ExpPage") }
        assertTrue(route(), route().startsWith("ExpPage"))
    }

    @Test
    fun aCommentNotificationOpensThePostsComments() {
        seedExperience()
        val bob = author("bob@example.com", "bob")
        post("p1", bob, "Sunflower post 01", 1, commentsCount = 1)
        comment("c1", "p1", bob, "Bob says hi")
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        online()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            svc<NotificationsSvc>().showNotification(mapOf("channelId" to "SPACE_POST_COMMENT", "title" to "bob", "body" to "Bob says hi",
                "spacePostId" to "p1", "spaceId" to "s1", "experienceId" to "e1", "postAccessLevel" to "1"))
        }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent

        activity = Robolectric.buildActivity(SolroroAppScreen::class.java, intent).setup().get()
        activity.viewModel.splashAnimationEnded()
        val lines = waitFor({ l -> route().startsWith("SpaceCommentsScreen") && listed("Bob says hi", l) })
        println(everything())
        assertTrue(route(), route().startsWith("SpaceCommentsScreen"))
        assertTrue(lines.toString(), listed("Bob says hi", lines))
    }
}
