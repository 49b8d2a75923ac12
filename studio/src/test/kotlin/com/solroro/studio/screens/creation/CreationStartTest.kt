package com.solroro.studio.screens.creation

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.solroro.studio.screens.creation.components.creationTrace.CreationTraceViewModel
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.solroroApp.SolroroAppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starting a creation from an experience page, and the lesson video. */
@Config(qualifiers = "w411dp-h1400dp")
class CreationStartTest : CreationTestBase() {

    @Test
    fun tipsThenSmartTraceChoiceOpenCreation() {
        seed()
        startExperience(popupsSeen = false) { route().startsWith("PreCreationPopup") }
        drawn("creation-tips.png")
        assertTrue(route() + everything(), route().startsWith("PreCreationPopup"))
        // each popup keeps its creation params through an activity that the system makes anew
        recreate("Got it")
        press("Got it") { route().startsWith("SmartTraceOnPopup") }
        assertTrue(route(), route().startsWith("SmartTraceOnPopup"))
        recreate("Smart trace popup positive")
        press("Smart trace popup positive") { route().startsWith("Creation") }
        assertTrue(route(), route().startsWith("Creation"))
        assertEquals(true, local().getBoolean(LocalDataKey.IsSmartTraceMode))
        assertEquals(1, local().getInt(LocalDataKey.CreationSessionsCount))
    }

    @Test
    fun lessonVideoPlaysSeeksAndSkipsTheIntro() {
        seed()
        startExperience { route().startsWith("Creation") }
        val creation = vm<CreationViewModel>()
        assertEquals("https://media.example/lesson.mp4", creation.videoUrl.toString())
        lessonLoaded()
        val video = creation.uiState.videoControlsState
        val player = player()
        assertEquals("https://media.example/lesson.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(player.playWhenReady)
        // the +10 s quick seek; the player reports its new position each second
        video.onQuickSeekZoneRightClick(isButton = true)
        val lines = waitFor({ l -> shows("Creation skip intro", l) }, 10)
        assertEquals(10_000L, video.currentVideoPosition)
        assertEquals(10_000L, player.currentPosition)
        assertTrue(lines.toString(), shows("Creation skip intro", lines))
        press("Creation skip intro") { video.currentVideoPosition == 12_000L }
        assertEquals(12_000L, player.currentPosition)
        assertFalse(shows("Creation skip intro"))
    }

    /** The activity made anew, as after a change of theme, with the screen restored until [label] shows. */
    private fun recreate(label: String) {
        val route = route()
        controller.recreate()
        activity = controller.get() as SolroroAppScreen
        waitFor({ l -> route() == route && shows(label, l) })
        assertTrue(route() + everything(), route() == route && shows(label))
    }

    /** The lesson's player, as the creation screen's video view holds it. */
    private fun player(): Player {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.player!!
    }
}
