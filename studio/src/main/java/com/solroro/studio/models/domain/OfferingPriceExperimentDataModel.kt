/*
 * Typed payload of one experiment result; either field may be null.
 */
package com.solroro.studio.models.domain

import kotlinx.serialization.Serializable

@Serializable
data class OfferingPriceExperimentDataModel(
    var offeringId : String?,
    var experimentGroup : String?
)
