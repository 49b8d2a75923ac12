/*
 * Frame shapes that the crop screen hands to the cropper view.
 */
package com.solroro.studio.screens.crop

enum class CropShape {
    Rectangle, Circle
}
