/*
 * Holds optional crop and reset callbacks, null until something assigns them.
 */
package com.solroro.studio.components.imageCropperView

class ImageCropperViewController {
    var cropImage: (() -> Unit)? = null
    var resetCropView: (() -> Unit)? = null
}
