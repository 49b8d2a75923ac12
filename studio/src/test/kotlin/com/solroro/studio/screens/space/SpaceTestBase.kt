package com.solroro.studio.screens.space

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.AppStartTest
import com.solroro.studio.screens.expPage.model.ExpPageNavParams
import com.solroro.studio.screens.expPage.model.ExpPageSource
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/**
 * What the space tests share: an experience (e1) whose space (s1) the stand-in server holds posts and comments
 * of, users with names, a later start to the experience page and its Spaces button, and finding the controls
 * that show an icon only (delete, reply, send) beside the text they belong to.
 */
abstract class SpaceTestBase : AppStartTest() {

    protected fun png(color: Int, size: Int = 64): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Experience e1 with its space s1; [level] is its spacePostAccessLevel (1: users may post). */
    protected fun seedExperience(level: Int = 1) {
        server.addExperience(
            """{"id":"e1","name":"Sunflowers","accessLevel":0,"status":1,"isLive":false,"publishDate":"2024-05-01T10:00:00Z",
               "space":"s1","spacePostAccessLevel":$level,
               "preview":{"type":"Image","aspectRatio":1.0,"params":{"url":"https://media.example/e1.png"}},
               "instructor":{"id":"i1","name":"Ann Painter","avatar":"https://media.example/ann.png"},"description":"Paint sunflowers"}"""
        )
        server.putFile("ann.png", png(Color.GREEN))
        server.putFile("e1.png", png(Color.YELLOW))
    }

    /** A user the server knows under [username] (the name posts show); its id. */
    protected fun author(email: String, username: String): String {
        server.addUser(email)
        return server.findUser(email)!!.also { it.username = username }.id
    }

    /** A post of [authorId] in space s1 of experience e1, [minute] minutes past 10:00 (newer first in the feed). */
    protected fun post(id: String, authorId: String, message: String, minute: Int, commentsCount: Int = 0) {
        server.posts[id] = JSONObject().put("id", id).put("space", "s1").put("author", authorId).put("spaceAuthorId", authorId)
            .put("message", message).put("mediaItems", JSONArray()).put("primaryOrder", 0).put("likes", 0)
            .put("commentsCount", commentsCount).put("createdAt", "2024-05-02T10:%02d:00Z".format(minute)).put("parentEntityId", "e1")
    }

    /** A comment of [authorId] on post [postId]. */
    protected fun comment(id: String, postId: String, authorId: String, message: String) {
        server.comments[id] = JSONObject().put("id", id).put("space", "s1").put("author", authorId).put("spaceAuthorId", authorId)
            .put("message", message).put("mediaItems", JSONArray()).put("primaryOrder", 0).put("likes", 0)
            .put("commentsCount", 0).put("createdAt", "2024-05-02T11:00:00Z").put("parentEntityId", postId)
    }

    /** A later start, the experience page of e1, and its Spaces button; returns the screen once [shown] shows. */
    protected fun openSpace(shown: String): List<String> {
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        online()
        start("space-home.png") { route().startsWith("HomeScreen") }
        svc<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.ExpFeed))
        waitFor({ l -> l.any { "Exp page space" in it } })
        press("Exp page space") { l -> route().startsWith("SpaceScreen") && l.any { shown in it } }
        return waitFor({ l -> l.any { shown in it } })
    }

    /** Clicks the innermost control that holds [label] when it takes a click action, else taps it. */
    protected fun press(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        fun SemanticsNode.says(): Boolean = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.contains(label) == true ||
            children.any { it.says() }
        val node = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.says() } ?: return tap(label, then)
        node.config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** Whether a text shown (Compose or an Android TextView, not a field) is [text]. */
    protected fun listed(text: String, lines: List<String> = screen()) = "text: $text" in lines || "TextView: $text" in lines

    /** Clicks the icon-only control right of the last text that is [text] (a delete or reply icon), on its row. */
    protected fun clickRightOf(text: String, then: (List<String>) -> Boolean = { false }): List<String> {
        val all = nodes()
        val label = all.lastOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == text }
        if (label != null) return label.boundsInWindow.let { clickRightOf(it.center.y, it.right, all, then) }
        fun find(v: View): TextView? = if (v is TextView && v !is EditText && v.isShown && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(activity.window.decorView) ?: throw AssertionError("no \"$text\" on ${screen()}")
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return clickRightOf(at[1] + view.height / 2f, (at[0] + view.width).toFloat(), all, then)
    }

    private fun clickRightOf(y: Float, right: Float, all: List<SemanticsNode>, then: (List<String>) -> Boolean): List<String> {
        val control = all.filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.boundsInWindow.let { it.top <= y && y <= it.bottom && it.left >= right }
        }.maxByOrNull { it.boundsInWindow.left } ?: throw AssertionError("no control right of ($right, $y) on ${screen()}")
        control.config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** The text field (an Android EditText inside Compose) shown. */
    protected fun field(): EditText {
        fun find(v: View): EditText? = if (v is EditText && v.isShown) v else (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(activity.window.decorView) ?: throw AssertionError("no text field on ${screen()}")
    }

    /** Writes [text] into the text field (after what it holds when [after], as a reply's @name), then presses the send icon beside it. */
    protected fun send(text: String, after: Boolean = false, then: (List<String>) -> Boolean = { false }): List<String> {
        val edit = field()
        if (after) edit.append(text) else edit.setText(text)
        waitFor(seconds = 1)
        val at = IntArray(2).also { edit.getLocationInWindow(it) }
        return clickRightOf(at[1] + edit.height / 2f, (at[0] + edit.width).toFloat(), nodes(), then)
    }

    /** The centre of the Android TextView that is [text] inside the window (not one slid out of it). */
    protected fun centreOf(text: String): Offset {
        val width = activity.window.decorView.width
        fun at(v: View) = IntArray(2).also { v.getLocationInWindow(it) }
        fun find(v: View): TextView? = if (v is TextView && v !is EditText && v.isShown && v.text.toString() == text && at(v)[0] in 0 until width) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(activity.window.decorView) ?: throw AssertionError("no \"$text\" on ${screen()}")
        return at(view).let { Offset(it[0] + view.width / 2f, it[1] + view.height / 2f) }
    }

    /** The innermost control (one taking a click) at [point]. */
    protected fun controlAt(point: Offset): SemanticsNode = nodes()
        .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.contains(point) }
        .minByOrNull { it.boundsInWindow.width * it.boundsInWindow.height } ?: throw AssertionError("no control at $point on ${screen()}")

    /** The reply icon of the comment card showing [text]: the control at the card's bottom end. */
    protected fun replyIconOf(text: String): SemanticsNode {
        val card = controlAt(centreOf(text))
        return nodes().filter { n ->
            n.id != card.id && n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.boundsInWindow.let { it.left >= card.boundsInWindow.left && it.right <= card.boundsInWindow.right + 1 && it.top >= card.boundsInWindow.top && it.bottom <= card.boundsInWindow.bottom + 1 }
        }.maxByOrNull { it.boundsInWindow.bottom + it.boundsInWindow.right } ?: throw AssertionError("no reply icon by \"$text\"")
    }

    /** Performs this control's click, then waits for [then]. */
    protected fun SemanticsNode.act(then: (List<String>) -> Boolean = { false }): List<String> {
        config[SemanticsActions.OnClick].action!!.invoke()
        return waitFor(then, 10)
    }

    /** The view model of [type] that a screen on the back stack keeps. */
    protected fun <T : ViewModel> viewModelOf(type: Class<T>): T {
        val nav = NavigationSvc::class.java.getDeclaredField("navController").apply { isAccessible = true }.get(svc<NavigationSvc>()) as NavHostController
        fun find(): T? = nav.currentBackStack.value.reversed().firstNotNullOfOrNull { entry ->
            entry.viewModelStore.keys().firstNotNullOfOrNull { key -> entry.viewModelStore[key]?.takeIf(type::isInstance)?.let(type::cast) }
        }
        waitFor({ find() != null }, 10)
        return find() ?: throw AssertionError("no ${type.simpleName} on ${route()}")
    }
}
