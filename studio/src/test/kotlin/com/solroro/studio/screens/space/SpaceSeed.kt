package com.solroro.studio.screens.space

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.standin.StandInServer
import com.solroro.studio.AppStartTest
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

/**
 * What the space tests share: experience e1 with space s1 (open to users), Bob's posts "Post 1" (newest) …
 * "Post N" in it, the user "mia" (logged in when a test asks), and the steps a user takes to reach the space.
 */
abstract class SpaceScreenBase : AppStartTest() {

    lateinit var bob: String
    lateinit var mia: String
    private lateinit var miaToken: String

    protected fun seed(posts: Int = 3, accessLevel: Int = 1) {
        server.addExperience(
            """{"id":"e1","name":"Sunflowers","accessLevel":0,"status":1,"isLive":false,"space":"s1","spacePostAccessLevel":$accessLevel,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/e1.png"}},
               "instructor":{"id":"i1","name":"Ann Painter"},"description":"About sunflowers"}"""
        )
        for (home in listOf("home", "000000000000000000000000")) server.addFeed("""{"id":"$home","name":"Home","protected":false,"feedItems":[]}""")
        bob = user("bob@example.com", "bob").first
        miaToken = user("mia@example.com", "mia").second
        mia = miaToken.substringAfterLast('-')
        for (i in 1..posts) addPost("p$i", bob, "Post $i", minutesAgo = i)
    }

    private fun user(email: String, name: String): Pair<String, String> {
        val token = server.addUser(email)
        val id = token.substringAfterLast('-')
        server.users[id]!!.username = name
        return id to token
    }

    protected fun addPost(id: String, author: String, message: String, minutesAgo: Int = 0, space: String = "s1") {
        server.posts[id] = item(id, space, author, message, minutesAgo, "e1")
            .put("mediaItems", JSONArray().put(JSONObject().put("type", "Image").put("url", "https://media.example/$id.png")))
    }

    protected fun addComment(id: String, on: String, author: String, message: String) {
        val parent = server.posts[on] ?: server.comments[on]!!
        server.comments[id] = item(id, parent.getString("space"), author, message, 0, on)
        parent.put("commentsCount", parent.getInt("commentsCount") + 1)
    }

    private fun item(id: String, space: String, author: String, message: String, minutesAgo: Int, parent: String) = JSONObject()
        .put("id", id).put("space", space).put("author", author).put("spaceAuthorId", author).put("message", message)
        .put("mediaItems", JSONArray()).put("primaryOrder", 0).put("likes", 0).put("commentsCount", 0)
        .put("createdAt", Instant.now().minusSeconds(60L * minutesAgo).toString()).put("parentEntityId", parent)

    /** Later start (HomeScreen), as mia when [loggedIn]. */
    protected fun laterStart(png: String, loggedIn: Boolean = true) {
        val data = GlobalContext.get().get<LocalDataSvc>()
        data.saveString(LocalDataKey.SubscribeScreenShowed, "true")
        if (loggedIn) data.saveObject(LocalDataKey.AuthTokenModel, AuthenticationSvc.AuthTokenModel(miaToken, null))
        start(png) { route().startsWith("HomeScreen") }
    }

    /** From HomeScreen: the experience's page, then its Spaces button; returns the screen once [shows] is on it. */
    protected fun openSpace(shows: String = "Post 1"): List<String> {
        GlobalContext.get().get<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.Bookmarks))
        waitFor({ l -> l.any { "Exp page space" in it } })
        // the Spaces button: the round icon above its title, after the Tools button's title
        return clickAfter("Exp page tools", 0) { l -> l.any { shows in it } }
    }

    /** Clicks the [nth] control that follows the first text holding [text] (depth first), as unlabeled icons do. */
    protected fun clickAfter(text: String, nth: Int = 0, then: (List<String>) -> Boolean = { false }): List<String> {
        val all = nodes()
        val at = all.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> text in t.text } == true }
        if (at < 0) throw AssertionError("no text \"$text\" on ${screen()}")
        val node = all.drop(at + 1).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[nth]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** The controls between the first text holding [from] and the first holding [to]. */
    protected fun controlsBetween(from: String, to: String): Int {
        val all = nodes()
        fun SemanticsNode.has(s: String) = config.getOrNull(SemanticsProperties.Text)?.any { s in it.text } == true
        val a = all.indexOfFirst { it.has(from) }
        val b = all.indexOfFirst { it.has(to) }
        return all.subList(a + 1, b).count { it.config.getOrNull(SemanticsActions.OnClick) != null }
    }

    /** The last shown text box (the comment and caption fields are EditTexts). */
    protected fun field(): EditText {
        val fields = mutableListOf<EditText>()
        fun find(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText) fields += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(activity.window.decorView)
        return fields.last()
    }

    protected fun typeText(text: String) {
        field().setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Clicks the control beside the text box ([right] of it: its send button) or over it. */
    protected fun clickAtField(right: Boolean, then: (List<String>) -> Boolean = { false }): List<String> {
        val f = field()
        val at = IntArray(2).also { f.getLocationInWindow(it) }
        val midY = at[1] + f.height / 2f
        val node = nodes().last { n ->
            val b = n.boundsInWindow
            n.config.getOrNull(SemanticsActions.OnClick) != null && midY in b.top..b.bottom &&
                (if (right) b.left >= at[0] + f.width - 1 else at[0] + f.width / 2f in b.left..b.right)
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** Presses and releases a finger on the last text [label] (dialog buttons take taps by pointer input); then waits. */
    protected fun tap(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        val node = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        val c = node.boundsInWindow.center
        val time = android.os.SystemClock.uptimeMillis()
        val root = activity.window.decorView
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 100, android.view.MotionEvent.ACTION_UP, c.x, c.y, 0))
        return waitFor(then, 10)
    }

    protected fun has(lines: List<String>, text: String) = lines.any { text in it }
}
