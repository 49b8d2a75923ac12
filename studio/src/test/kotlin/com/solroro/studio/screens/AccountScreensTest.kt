package com.solroro.studio.screens

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.AppStartTest
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.solroroApp.ScreenRoute
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the onboarding, account and membership screen tests share: a user signed in before the
 * start (a saved session the app renews with the stand-in server), the system back, and taps given
 * as touches at a text's place, in the topmost window that shows it (most buttons here take taps
 * by pointer input, not click actions).
 */
abstract class AccountScreensTest : AppStartTest() {

    protected inline fun <reified T : Any> svc(): T = GlobalContext.get().get()

    /** A user the server knows, with the session the app saved at its last login. */
    protected fun signedIn(email: String, member: Boolean = false, roles: List<String> = listOf("User")): String {
        val token = server.addUser(email, member, roles)
        svc<LocalDataSvc>().saveObject(LocalDataKey.AuthTokenModel, AuthenticationSvc.AuthTokenModel(token, null))
        return token
    }

    protected fun back(then: (List<String>) -> Boolean = { false }): List<String> {
        activity.onBackPressedDispatcher.onBackPressed()
        return waitFor(then, 10)
    }

    protected fun shows(text: String, lines: List<String> = everything()) = lines.any { text in it }

    /** The texts of every window shown (dialogs included). */
    protected fun everything(): List<String> = windows().flatMap { screen(it) }

    /** Taps the last text that is [label] (else holds it) in the topmost window that shows it; then waits. */
    protected fun tap(label: String, then: (List<String>) -> Boolean = { false }): List<String> {
        val (root, node) = find { it == label } ?: find { label in it } ?: throw AssertionError("no \"$label\" on ${everything()}")
        val c = node.boundsInWindow.center
        touch(root, c.x, c.y)
        return waitFor(then, 10)
    }

    private fun find(match: (String) -> Boolean): Pair<View, SemanticsNode>? {
        for (root in windows().reversed()) {
            val hits = mutableListOf<SemanticsNode>()
            fun walk(n: SemanticsNode) {
                val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                if (text != null && match(text)) hits += n
                n.children.forEach(::walk)
            }
            fun look(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
                if (v is ViewGroup) for (i in 0 until v.childCount) look(v.getChildAt(i))
            }
            look(root)
            hits.lastOrNull()?.let { return root to it }
        }
        return null
    }

    private fun touch(root: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The root views of the windows shown, bottom first. */
    private fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (views.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList().filter { it.isAttachedToWindow }
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(activity.window.decorView)
}
