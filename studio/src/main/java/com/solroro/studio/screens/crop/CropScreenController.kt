/*
 * Holds a nullable crop-view reset callback, null until something assigns it.
 */
package com.solroro.studio.screens.crop

class CropScreenController {
    var resetCropView: (() -> Unit)? = null
}
