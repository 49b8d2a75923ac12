package com.solroro.studio.screens.creation

import android.Manifest
import android.graphics.Color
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
        openSelector()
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

    /** The layers button steps through the artwork's layers: the AR view shows each layer's image, the top hint its name. */
    @Test
    fun layersButtonStepsThroughTheLayers() {
        openTracing()
        val trace = vm<CreationTraceViewModel>()
        fun shown() = trace.currentARBitmap.value?.let { it.getPixel(it.width / 2, it.height / 2) }
        waitFor({ shown() == Color.RED }, 10)
        assertEquals("the artwork first", Color.RED, shown())
        listOf("Outline" to Color.BLACK, "Shades" to Color.GRAY, "Trace artwork layer name" to Color.RED).forEach { (name, color) ->
            press("Trace layers") { l -> shown() == color && shows(name, l) }
            assertEquals(name, color, shown())
            assertTrue(everything().toString(), shows(name))
        }
    }

    /**
     * Smart trace off: recalibrating spins the refresh button while the camera focuses again, then locks the focus and
     * stops; drag mode frees the outline and locks it again after 5 s without a touch.
     */
    @Test
    fun recalibrateLocksTheFocusAndDragModeLocksAgain() {
        openTracing()
        val trace = vm<CreationTraceViewModel>()
        val locks = mutableListOf<Boolean>()
        val lock = trace.cameraViewController.lockFocus!!
        trace.cameraViewController.lockFocus = { locks += trace.controlsState.isRecalibrateButtonAnimated.value; lock() }
        press("Trace refresh") { locks.isNotEmpty() }
        assertEquals("focus locked once, while the button still spun", listOf(true), locks)
        assertFalse("spinning stopped", trace.controlsState.isRecalibrateButtonAnimated.value)

        press("Trace drag") { trace.controlsState.dragModeOn.value }
        assertTrue(trace.controlsState.dragModeOn.value)
        waitFor({ !trace.controlsState.dragModeOn.value }, 8)
        assertFalse("outline locked again", trace.controlsState.dragModeOn.value)
    }

    /**
     * The record button starts timelapse recording, stops it and resumes it. The camera stand-in draws no frames, so
     * nothing is encoded (that needs a device).
     */
    @Test
    fun recordButtonStartsStopsAndResumesTheTimelapse() {
        openTracing()
        val trace = vm<CreationTraceViewModel>()
        press("Trace timelapse recording") { l -> trace.controlsState.isRecording && shows("Timelapse recording started", l) }
        assertTrue(everything().toString(), trace.controlsState.isRecording && shows("Timelapse recording started"))
        val time = everything().map { it.removePrefix("text: ") }.first { Regex("\\d+:\\d\\d").matches(it) }
        press(time) { !trace.controlsState.isRecording }
        assertFalse(trace.controlsState.isRecording)
        press("Trace timelapse recording") { l -> trace.controlsState.isRecording && shows("Timelapse recording resumed", l) }
        assertTrue(everything().toString(), trace.controlsState.isRecording && shows("Timelapse recording resumed"))
    }
}
