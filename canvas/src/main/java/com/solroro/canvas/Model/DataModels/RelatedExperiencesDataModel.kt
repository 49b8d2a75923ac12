/*
 * Serializable holder for an array of related Experience entries.
 */
package com.solroro.canvas.Model.DataModels

import java.io.Serializable

data class RelatedExperiencesDataModel(
    val related: Array<ExperienceFeedDataModel.Experience>
): Serializable {
}
