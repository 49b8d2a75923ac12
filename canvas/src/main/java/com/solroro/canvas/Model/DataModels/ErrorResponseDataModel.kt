/*
 * Error code and message, plus a nullable Gson JsonObject of extra data.
 */
package com.solroro.canvas.Model.DataModels

import com.google.gson.JsonObject

data class ErrorResponseDataModel(
    val code: String,
    val message: String,
    val data: JsonObject?
)
