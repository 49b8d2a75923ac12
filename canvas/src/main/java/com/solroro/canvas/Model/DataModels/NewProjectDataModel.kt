/*
 * Immutable holder pairing four string fields with a ProjectMetadata object.
 */
package com.solroro.canvas.Model.DataModels

data class NewProjectDataModel (
    val image: String,
    val experience: String,
    val kitVersion: String,
    val box: String,
    val metadata: ProjectMetadata
) {
}
