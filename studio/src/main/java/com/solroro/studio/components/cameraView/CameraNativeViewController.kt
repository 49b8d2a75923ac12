/*
 * Mutable slots for camera actions that stay null until a camera view fills them.
 */
package com.solroro.studio.components.cameraView

class CameraNativeViewController {
    var takePicture: (() -> Unit)? = null
    var destroy: (() -> Unit)? = null
}
