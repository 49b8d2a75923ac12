/*
 * Covers the experience page and two sharing screens. Each test starts the app on the home screen
 * against the test server, navigates straight to a route, and acts through text taps or semantics
 * nodes found by their position. Intents the app starts are drained from Robolectric's shadow
 * application into startedIntents, and started returns the latest one with a given action, so
 * share choosers and calendar inserts can both be checked. Tests that share files clear the
 * FileProvider cache first, because roots cached by an earlier test point at that test's folders.
 */
package com.solroro.studio.screens.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsActions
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.ZoneOffset
import java.time.ZonedDateTime

/** The experience page: its details, its bookmark, share, tools and live-session buttons; the print and video screens' sharing. */
@Config(qualifiers = "w411dp-h1400dp")
class ExpPageTest : AppStartTest() {

    /**
     * The page is always opened for id e1, so a custom experience passed in must keep that id. The
     * wait ends once the about text and the save button are on screen.
     */
    private fun openPage(experience: String = experienceJson("e1", "Sunset Lake")): List<String> {
        server.addExperience(experience)
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("exp-page-home.png") { route().startsWith("HomeScreen") }
        svc<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("e1", source = ExpPageSource.CatFeed))
        return waitFor({ l -> shows("About Sunset Lake", l) && shows("Exp page save", l) })
    }

    /**
     * Keeps every intent taken from the shadow so far. The shadow hands each intent out only once,
     * so without this list a later call to started could not find an earlier intent.
     */
    private val startedIntents = mutableListOf<Intent>()

    /**
     * FileProvider keeps its roots (this test's cache folder among them) in a static cache made at its first use in the
     * JVM; each Robolectric test has folders of its own, so the cache of an earlier test is dropped.
     */
    private fun freshFileProvider() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The last activity the app asked the system to start with [action] (a share sheet by default), if any. */
    private fun started(action: String = Intent.ACTION_CHOOSER): Intent? {
        // Drains the shadow's queue until it returns null.
        while (true) startedIntents += shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
        // The last match wins, so the newest intent with the action is the one checked.
        return startedIntents.lastOrNull { it.action == action }
    }

    @Test
    fun guestSeesTheDetailsAndIsAskedToLogInToBookmark() {
        val page = openPage()
        println("== exp page"); page.forEach(::println)
        assertTrue(page.toString(), shows("Sunset Lake", page) && shows("Ann Painter", page) && shows("About Sunset Lake", page))
        // A guest gets the bookmarks login prompt instead of the saved state.
        tap("Exp page save") { shows("Bookmarks login") }
        assertTrue(everything().toString(), shows("Bookmarks login"))
        assertFalse(shows("Exp page saved"))
    }

    @Test
    fun signedInUserBookmarksTheExperienceOnTheServer() {
        signedIn("ann@example.com")
        openPage()
        tap("Exp page save") { l -> shows("Exp page saved", l) }
        assertTrue(everything().toString(), shows("Exp page saved"))
        // The bookmark is checked on the server's user record, not only on screen.
        assertTrue(server.findUser("ann@example.com")!!.bookmarks.contains("e1"))
    }

    @Test
    fun shareSendsALinkTheServerMadeForTheExperience() {
        openPage()
        tap("Exp page share") { started() != null }
        // The server must have made exactly one link, and its target must contain e1.
        val link = server.links.entries.singleOrNull()
        assertTrue(server.links.toString(), link != null && link.value.toString().contains("e1"))
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT. Its text must hold the title and end
        // with /l/ followed by that link's key.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Sunset Lake") && text.endsWith("/l/${link!!.key}"))
    }

    @Test
    fun toolsListTheExperiencesToolsAndBuyOpensTheStore() {
        // The first tool is required and the second optional; both must be listed.
        openPage(JSONObject(experienceJson("e1", "Sunset Lake")).put("tools", JSONArray(
            """[{"optional":false,"tool":{"name":"Round brush"}},{"optional":true,"tool":{"name":"Sea sponge"}}]""")).toString())
        tap("Exp page tools") { shows("Round brush") }
        assertTrue(everything().toString(), shows("Round brush") && shows("Sea sponge"))
        // Buy leads to the WebView route. Routes are compared only up to the first slash, because
        // the argument part after it varies.
        tap("Exp tools btn buy") { route().startsWith(ScreenRoute.WebView.route.substringBefore('/')) }
        assertTrue(route(), route().startsWith(ScreenRoute.WebView.route.substringBefore('/')))
    }

    @Test
    fun aLiveSessionIsAddedToTheCalendar() {
        // Dropping nanoseconds makes the publish date round-trip exactly, so the calendar begin
        // time can be compared to the millisecond.
        val begin = ZonedDateTime.now(ZoneOffset.UTC).plusDays(3).withNano(0)
        val page = openPage(JSONObject(experienceJson("e1", "Sunset Lake")).put("isLive", true)
            .put("publishDate", begin.toOffsetDateTime().toString()).toString())
        println("== live page"); page.forEach(::println)
        // a calendar app is installed on the device
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), ResolveInfo().apply {
                // Registers a default activity for ACTION_INSERT on the events URI, so that intent
                // resolves under Robolectric.
                isDefault = true
                activityInfo = ActivityInfo().apply { packageName = "com.example.calendar"; name = "com.example.calendar.Edit"
                    applicationInfo = ApplicationInfo().apply { packageName = "com.example.calendar" } }
            })
        // the bell: the control at the end of the live banner's row
        val banner = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == "Live" }?.boundsInWindow
            ?: throw AssertionError("no live banner on $page")
        // The bell is the clickable node furthest to the right that lies right of the Live text
        // and has its centre within 20 px of the banner's row.
        val controls = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val bell = controls.filter { it.boundsInWindow.center.y in banner.top - 20..banner.bottom + 20 && it.boundsInWindow.left > banner.right }
            .maxByOrNull { it.boundsInWindow.left } ?: throw AssertionError("no bell by the banner $banner: ${controls.map { it.boundsInWindow }}")
        bell.config[SemanticsActions.OnClick].action!!.invoke()
        // The bell opens a sheet whose add-to-calendar option starts the insert intent.
        waitFor({ shows("Exp page live start add to calendar") }, 10)
        tap("Exp page live start add to calendar") { started(Intent.ACTION_INSERT) != null }
        val event = started(Intent.ACTION_INSERT)
        assertTrue(everything().toString(), event != null)
        assertEquals("Sunset Lake with Ann Painter", event!!.getStringExtra(CalendarContract.Events.TITLE))
        // The begin time extra is in milliseconds since the epoch; if the extra is missing,
        // getLongExtra returns 0 and the check fails.
        assertEquals(begin.toInstant().toEpochMilli(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun anAutoStartOfAnExperienceThatFailsToLoadShowsTheErrorWithoutACrash() {
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("exp-page-missing-home.png") { route().startsWith("HomeScreen") }
        val crashes = mutableListOf<Throwable>()
        // The previous default handler is kept and still called, so a crash is recorded here and
        // still passed on to it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> crashes += e; before?.uncaughtException(thread, e) }
        // opened to start at once (autoStart) for an experience the server does not have
        svc<NavigationSvc>().navigate(ScreenRoute.ExpPage, ExpPageNavParams("missing", source = ExpPageSource.CatFeed, autoStart = true))
        waitFor({ shows("Something went wrong") }, 10)
        assertTrue(everything().toString(), shows("Something went wrong"))
        // An exception on any thread would have been added to crashes by the handler above.
        assertTrue(crashes.toString(), crashes.isEmpty())
    }

    @Test
    fun printDrawingSurfaceDownloadsThePdfAndSharesIt() {
        // The paper list points at a media URL, and the server answers the print/grid.pdf path
        // with a short PDF text that the last check compares.
        server.putFile("app/paperBackgrounds", """{"paperBackgrounds":[
            {"file":"https://media.example/print/grid.pdf","thumbnail":"https://media.example/print/grid.png","name":"Square grid"}]}""")
        server.putFile("print/grid.pdf", "%PDF-1.4 square grid")
        // Cleared before start so that FileProvider builds its roots from this test's cache
        // folder.
        freshFileProvider()
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("print-home.png") { route().startsWith("HomeScreen") }
        // as the menu's "print drawing surface" row opens it
        svc<NavigationSvc>().navigate(ScreenRoute.ExpTools)
        val list = waitFor({ l -> shows("Square grid", l) })
        assertTrue(list.toString(), shows("Square grid", list) && shows("Print drawing surface", list))
        tap("Square grid") { l -> route().startsWith(ScreenRoute.ExpToolsLarge.route.substringBefore('/')) && shows("Exp tools large print", l) }
        assertTrue(route(), route().startsWith(ScreenRoute.ExpToolsLarge.route.substringBefore('/')))
        tap("Exp tools large print") { started() != null }
        // If no chooser is queued yet, the test waits up to 20 seconds more for one.
        val chooser = started() ?: waitFor({ started() != null }, 20).let { started() }
        assertTrue(everything().toString(), chooser != null)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        // The download is written to the cache as print.pdf, and its text must equal what the
        // server held.
        val file = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "print.pdf")
        assertEquals("%PDF-1.4 square grid", file.readText())
    }

    @Test
    fun videoScreenSharesTheTimelapseItShows() {
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("video-home.png") { route().startsWith("HomeScreen") }
        // Cleared before the share so that the video's content URI is built from this test's cache
        // root.
        freshFileProvider()
        val video = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "timelapse.mp4").apply { writeText("not really a video") }
        // as a space post opens its timelapse
        svc<NavigationSvc>().navigate(ScreenRoute.VideoScreen,
            com.solroro.studio.screens.videoScreen.model.VideoScreenNavParams(android.net.Uri.fromFile(video), showShareBtn = true, videoAnalyticsType = "Timelapse"))
        waitFor({ route().startsWith(ScreenRoute.VideoScreen.route.substringBefore('/')) }, 10)
        val root = activity.window.decorView
        // the share button at the bottom centre
        val share = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null &&
            kotlin.math.abs(it.boundsInWindow.width - it.boundsInWindow.height) < 2 }.maxBy { it.boundsInWindow.bottom }
        // The share button is taken to be the lowest square clickable node, and it must sit within
        // 5 px of the window's horizontal centre.
        assertTrue(share.boundsInWindow.toString(), kotlin.math.abs(share.boundsInWindow.center.x - root.width / 2f) < 5)
        share.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor({ started() != null }, 10)
        val send = started()?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        // The send intent must carry the mp4 type and a stream URI for the file.
        assertEquals("video/mp4", send?.type)
        assertTrue(send.toString(), send!!.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java) != null)
    }
}
