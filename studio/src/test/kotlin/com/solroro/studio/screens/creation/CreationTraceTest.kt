package com.solroro.studio.screens.creation

import android.Manifest
import com.solroro.studio.screens.creation.components.creationTrace.CreationTraceViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AR tracing screen of a creation, with the camera stand-in. */
class CreationTraceTest : CreationTestBase() {

    @Test
    fun tracingScreenOpensWithTheCameraStandIn() {
        seed()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        startExperience { route().startsWith("Creation") }
        lessonLoaded()
        press("Creation artwork tab") { l -> shows("Rose", l) }
        press("Rose") { vm<CreationViewModel>().artworkSelectorUIState?.selectedArtworkImage != null }
        press("Creation trace tab") { l -> shows("Trace layers", l) }
        val trace = vm<CreationTraceViewModel>()
        // smart trace off: the outline is placed by hand
        assertTrue(screen().toString(), shows("Trace smart trace off"))
        // the artwork, then its layers: Outline, Shades
        tap("Trace layers")
        assertTrue(screen().toString(), shows("Outline"))
        trace.uiState.onImageOpacityChanged(0.8f)
        assertEquals(0.8f, trace.uiState.currentImageOpacity.value, 0.001f)
        press("Trace drag") { l -> shows("Drag the artwork into place", l) }
        assertTrue(trace.controlsState.dragModeOn.value)
        press("Trace drag") { !trace.controlsState.dragModeOn.value }
        assertFalse(trace.controlsState.dragModeOn.value)
        tap("Trace refresh")
        assertTrue(trace.controlsState.isRecalibrateButtonAnimated.value)
        // the stand-in camera has no wide lens
        press("Trace lens") { l -> shows("No wide lens", l) }
        assertTrue(screen().toString(), shows("No wide lens"))
    }
}
