/*
 * Tests the Browse tab against the test server. Each test seeds two experiences, marks the
 * subscribe screen as seen so that start lands on the home screen, and switches to the Browse tab.
 * A search goes through the field's keyboard action and the filters through the round button
 * beside the field. Layout checks read the bounds of semantics nodes. Every assertion first waits
 * on the screen's text lines, so results that load asynchronously are read only after they appear.
 */
package com.solroro.studio.screens.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.solroro.studio.AppStartTest
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The Browse tab: every experience, a free-text search (the keyboard's search key), nothing found, filters (medium, artist), suggestions, list and grid. */
@Config(qualifiers = "w411dp-h1400dp")
class BrowseTest : AppStartTest() {

    private fun openBrowse(filterConfig: String? = null) {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        // Only e2 gets its own instructor and the Ink medium, while e1 keeps experienceJson's
        // defaults; the filters below tell the two apart by these fields.
        server.addExperience(experienceJson("e2", "Night Harbour", instructor = "Bo Inks", medium = "Ink"))
        // The filter config is served only when one is given. Without it, the dialog and the
        // suggestions would have no Ink, Ann or harbour entries to tap.
        filterConfig?.let { server.putFile("app/experiences/filter/config", it) }
        // Marking the subscribe screen as already shown lets the start wait for a HomeScreen route
        // succeed.
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("browse-home.png") { route().startsWith("HomeScreen") }
        svc<BottomBarSvc>().navigateToTab(BottomBarSvc.BottomBarTab.Browse)
    }

    /** Types [text] in the search field and presses the keyboard's search key. */
    private fun search(text: String, then: (List<String>) -> Boolean): List<String> {
        type(text)
        // The search runs on the keyboard's search key, reached through the first node that has an
        // IME action; typing alone does not run it.
        nodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!.invoke()
        return waitFor(then, 10)
    }

    /**
     * Each entry's values list what it matches: a medium name for medium entries, and an
     * instructor id of the form i-First-Last for instructor entries.
     */
    private val config = """{"experienceFilterConfig":{
        "popular":[{"name":"harbour"}],
        "medium":[{"name":"Ink","avatar":null,"values":["Ink"]},{"name":"Watercolor","avatar":null,"values":["Watercolor"]}],
        "instructor":[{"name":"Ann","avatar":null,"values":["i-Ann-Painter"]},{"name":"Bo","avatar":null,"values":["i-Bo-Inks"]}]}}"""

    @Test
    fun searchNarrowsTheListAndAnUnknownWordFindsNothing() {
        openBrowse()
        val all = waitFor({ l -> shows("Sunset Lake", l) && shows("Night Harbour", l) })
        println("== browse"); all.forEach(::println)
        assertTrue(all.toString(), shows("Sunset Lake", all) && shows("Night Harbour", all))

        // The wait is for Sunset Lake to disappear, because Night Harbour was already on screen
        // before the search and its presence alone proves nothing.
        val found = search("harbour") { l -> !shows("Sunset Lake", l) }
        assertTrue(found.toString(), shows("Night Harbour", found))
        assertFalse(found.toString(), shows("Sunset Lake", found))

        // A word that matches neither title must empty the list and show the no-matches text.
        val none = search("zebra") { l -> shows("Browse no matches", l) }
        assertTrue(none.toString(), shows("Browse no matches", none))
        assertFalse(none.toString(), shows("Night Harbour", none))
    }

    @Test
    fun aMediumFilterNarrowsTheList() {
        openBrowse(config)
        val all = waitFor({ l -> shows("Sunset Lake", l) && shows("Night Harbour", l) })
        println("== browse with filters"); all.forEach(::println)
        assertTrue(all.toString(), shows("Sunset Lake", all) && shows("Night Harbour", all))
        // the round filter button right of the search field
        fun openFilters() {
            // The search field is the node that accepts SetText. The filter button is the
            // clickable node to the right of it whose centre lies within the field's height.
            val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.boundsInWindow
            nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.left >= field.right &&
                it.boundsInWindow.center.y in field.top..field.bottom }.config[SemanticsActions.OnClick].action!!.invoke()
            waitFor({ shows("Browse filter apply") }, 10)
        }
        openFilters()
        println("== filter dialog"); everything().forEach(::println)
        // Ink is the medium of e2 only, so applying it leaves Night Harbour alone.
        tap("Ink")
        tap("Browse filter apply") { l -> !shows("Sunset Lake", l) }
        val filtered = waitFor({ l -> !shows("Sunset Lake", l) && shows("Night Harbour", l) })
        assertTrue(filtered.toString(), shows("Night Harbour", filtered) && !shows("Sunset Lake", filtered))

        // the artist filter instead: Ink off, Ann on
        openFilters()
        // Ink is tapped again to turn it off before Ann is chosen, so that only the artist filter
        // applies.
        tap("Ink")
        tap("Ann")
        tap("Browse filter apply") { l -> !shows("Night Harbour", l) }
        val byArtist = waitFor({ l -> shows("Sunset Lake", l) && !shows("Night Harbour", l) })
        assertTrue(byArtist.toString(), shows("Sunset Lake", byArtist) && !shows("Night Harbour", byArtist))
    }

    @Test
    fun aPopularSuggestionSearchesForIt() {
        openBrowse(config)
        waitFor({ l -> shows("Sunset Lake", l) })
        // Tapping the placeholder opens the empty search, which lists the config's popular
        // searches.
        tap("Browse search placeholder") { shows("Browse popular searches") }
        assertTrue(everything().toString(), shows("harbour"))
        // A suggestion runs its search at once, so the list narrows without the keyboard action.
        tap("harbour") { l -> !shows("Sunset Lake", l) && shows("Night Harbour", l) }
        val found = waitFor({ l -> !shows("Sunset Lake", l) && shows("Night Harbour", l) })
        assertTrue(found.toString(), shows("Night Harbour", found) && !shows("Sunset Lake", found))
    }

    @Test
    fun galleryShowsAGridAndExperiencesTheListAgain() {
        openBrowse()
        waitFor({ l -> shows("Sunset Lake", l) })
        val grid = tap("Browse tab gallery") { l -> !shows("Sunset Lake", l) }
        assertFalse(grid.toString(), shows("Sunset Lake", grid))
        // two square cells a row
        val width = activity.window.decorView.width
        // A grid cell is a clickable, near-square node between a third and a half of the window
        // width, which makes two cells a row; there must be at least two of them.
        assertTrue(nodes().count { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.width in width / 3f..width / 2f &&
            kotlin.math.abs(it.boundsInWindow.width - it.boundsInWindow.height) < 2 } >= 2)
        // Choosing the gallery is stored as the default browse mode.
        assertTrue(svc<LocalDataSvc>().getBoolean(LocalDataKey.BrowseModeGalleryByDefault))
        val list = tap("Browse tab experiences") { l -> shows("Sunset Lake", l) }
        assertTrue(list.toString(), shows("Sunset Lake", list) && shows("Night Harbour", list))
    }
}
