/*
 * Holds a call's body or parsed error and its HTTP status; code 0 means the call threw.
 */
package com.solroro.studio.services.api

class APIResponse<T>(
    val result: T?,
    val error: ResponseError?,
    val code: Int
)
