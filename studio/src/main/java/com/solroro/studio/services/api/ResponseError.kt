/*
 * Error body shape decoded by safeApiCall: a string code and message.
 */
package com.solroro.studio.services.api

import kotlinx.serialization.Serializable

@Serializable
class ResponseError(val code: String, val message: String)
