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

/** The Browse tab: every experience, a free-text search (the keyboard's search key), nothing found. */
@Config(qualifiers = "w411dp-h1400dp")
class BrowseTest : AppStartTest() {

    private fun openBrowse() {
        server.addExperience(experienceJson("e1", "Sunset Lake"))
        server.addExperience(experienceJson("e2", "Night Harbour", instructor = "Bo Inks", medium = "Ink"))
        svc<LocalDataSvc>().saveString(LocalDataKey.SubscribeScreenShowed, "true")
        start("browse-home.png") { route().startsWith("HomeScreen") }
        svc<BottomBarSvc>().navigateToTab(BottomBarSvc.BottomBarTab.Browse)
    }

    /** Types [text] in the search field and presses the keyboard's search key. */
    private fun search(text: String, then: (List<String>) -> Boolean): List<String> {
        type(text)
        nodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!.invoke()
        return waitFor(then, 10)
    }

    @Test
    fun searchNarrowsTheListAndAnUnknownWordFindsNothing() {
        openBrowse()
        val all = waitFor({ l -> shows("Sunset Lake", l) && shows("Night Harbour", l) })
        println("== browse"); all.forEach(::println)
        assertTrue(all.toString(), shows("Sunset Lake", all) && shows("Night Harbour", all))

        val found = search("harbour") { l -> !shows("Sunset Lake", l) }
        assertTrue(found.toString(), shows("Night Harbour", found))
        assertFalse(found.toString(), shows("Sunset Lake", found))

        val none = search("zebra") { l -> shows("Browse no matches", l) }
        assertTrue(none.toString(), shows("Browse no matches", none))
        assertFalse(none.toString(), shows("Night Harbour", none))
    }
}
