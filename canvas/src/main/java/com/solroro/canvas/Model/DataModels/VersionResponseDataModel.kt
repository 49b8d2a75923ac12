/*
 * Pairs a nullable status string with a nullable Int expiration; either may be null.
 */
package com.solroro.canvas.Model.DataModels

data class VersionResponseDataModel(
        var status: String?,
        var expiration: Int?
)
