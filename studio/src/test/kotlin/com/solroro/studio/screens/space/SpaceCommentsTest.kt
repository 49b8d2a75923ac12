package com.solroro.studio.screens.space

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NotificationsSvc
import com.solroro.studio.solroroApp.SolroroAppScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A post's comments in an experience's space, opened from a notification. */
@Config(qualifiers = "w360dp-h2000dp")
class SpaceCommentsTest : SpaceScreenBase() {

    @Test
    fun openCommentsFromANotification() {
        seed()
        addComment("c1", "p1", bob, "Nice colours")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val data = mapOf("channelId" to "SPACE_POST_COMMENT", "title" to "bob", "body" to "Nice colours",
            "spacePostId" to "p1", "spaceId" to "s1", "experienceId" to "e1", "isReply" to "false")
        val shown = CoroutineScope(Dispatchers.Main).async { GlobalContext.get().get<NotificationsSvc>().showNotification(data) }
        val end = System.currentTimeMillis() + 10_000
        while (!shown.isCompleted && System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()

        // the user taps it: the app starts with its intent
        GlobalContext.get().get<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        val intent = shadowOf(notification.contentIntent).savedIntent
        activity = Robolectric.buildActivity(SolroroAppScreen::class.java, intent).setup().get()
        activity.viewModel.splashAnimationEnded()
        val lines = waitFor({ l -> route().startsWith("SpaceCommentsScreen") && has(l, "Nice colours") })
        assertTrue(route(), route().startsWith("SpaceCommentsScreen"))
        assertTrue(lines.toString(), has(lines, "Nice colours"))
    }
}
