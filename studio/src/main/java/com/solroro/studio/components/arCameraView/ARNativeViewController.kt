/*
 * Holds nullable function slots that stay null until other code assigns them, so callers must
 * invoke them null-safely; changeLens passes a two-Boolean callback and stopRecording passes a
 * completion callback.
 */
package com.solroro.studio.components.arCameraView

class ARNativeViewController {
    var takeSnapshot: (() -> Unit)? = null
    var enableAutofocus: (() -> Unit)? = null
    var lockFocus: (() -> Unit)? = null
    var changeLens: ((((Boolean, Boolean) -> Unit)) -> Unit)? = null
    var startRecording: (() -> Unit)? = null
    var stopRecording: ((() -> Unit) -> Unit)? = null
    var recalibrate: (() -> Unit)? = null
    var changeSurfaceShape: ((AROutlineLayer.Size) -> Unit)? = null
    var setAutoTrackEnabled: ((Boolean) -> Unit)? = null
    var resetOutlinePosition: (() -> Unit)? = null
    var switchSmartTraceMode: ((Boolean) -> Unit)? = null
}
