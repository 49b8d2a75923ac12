package com.solroro.studio.screens.creation

import android.Manifest
import com.solroro.studio.screens.creation.components.creationTrace.CreationTraceViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AR tracing screen of a creation, with the camera stand-in. */
@Config(qualifiers = "w411dp-h1400dp")
class CreationTraceTest : CreationTestBase() {

    private fun openTracing() {
        seed()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        startExperience { route().startsWith("Creation") }
        lessonLoaded()
        press("Creation artwork tab") { l -> shows("Rose", l) }
        val selector = vm<CreationViewModel>().artworkSelectorUIState!!
        press("Rose") { selector.selectedArtworkImage != null }
        press("Creation trace tab") { l -> shows("Trace layers", l) }
    }

    @Test
    fun tracingScreenOpensWithTheCameraStandIn() {
        openTracing()
        val lines = everything()
        listOf("Trace layers", "Trace drag", "Trace refresh", "Trace lens").forEach { assertTrue(lines.toString(), shows(it, lines)) }
        // smart trace off: the outline is placed by hand
        assertTrue(lines.toString(), shows("Trace smart trace off", lines))
    }

    @Test
    fun tracingControlsAct() {
        openTracing()
        val trace = vm<CreationTraceViewModel>()
        trace.uiState.onImageOpacityChanged(0.8f)
        assertEquals(0.8f, trace.uiState.currentImageOpacity.value, 0.001f)
        press("Trace drag") { trace.controlsState.dragModeOn.value }
        assertTrue(trace.controlsState.dragModeOn.value)
        press("Trace drag") { !trace.controlsState.dragModeOn.value }
        assertFalse(trace.controlsState.dragModeOn.value)
        // the stand-in camera has no wide lens
        press("Trace lens") { l -> shows("No wide lens", l) }
        assertTrue(everything().toString(), shows("No wide lens"))
    }
}
