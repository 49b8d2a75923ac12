/*
 * Nullable experiences array plus count; equals compares the array by reference.
 */
package com.solroro.canvas.Model.DataModels

data class ExperiencesGalleryDataModel (
    var experiences: Array<ExperienceFeedDataModel.Experience>?,
    var count: Int
)
