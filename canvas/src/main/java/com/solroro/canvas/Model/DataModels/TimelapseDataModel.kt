/*
 * Describes one timelapse: image, product, project and thumbnail references, plus creation time
 * and video duration in milliseconds.
 */
package com.solroro.canvas.Model.DataModels

data class TimelapseDataModel(
        val version: Int,
        val imageName: String,
        val productName: String,
        val creationDateTimeMillis: Long,
        val videoDurationMillis: Long,
        val projectId: String,
        val thumbnailUrl: String,
        val id: String

)
