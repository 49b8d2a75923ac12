/*
 * Serializable response holding only the saved user, reusing the login response's user model.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class SaveProfileResponseServerModel(
    val user: LoginResponseServerModel.UserServerModel,
)
