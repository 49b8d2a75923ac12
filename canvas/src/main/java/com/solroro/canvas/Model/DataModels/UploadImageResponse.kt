/*
 * Holds one GalleryItemDataModel in its only field, image, as mutable state.
 */
package com.solroro.canvas.Model.DataModels

data class UploadImageResponse (
        var image : GalleryItemDataModel
        )
