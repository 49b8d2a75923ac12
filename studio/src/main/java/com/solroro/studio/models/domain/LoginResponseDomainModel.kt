/*
 * Converts a login server response into domain values, replacing missing optional fields with null
 * or defaults.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.LoginResponseServerModel

class LoginResponseDomainModel(serverModel: LoginResponseServerModel) {

    /**
     * The user model is built from the whole response, but only when the response includes a user;
     * otherwise user is null.
     */
    val user = serverModel.user?.let { UserDomainModel(serverModel) }
    val authToken = serverModel.token
    val refreshToken = serverModel.refreshToken
    /**
     * A missing ttl becomes 0.
     */
    val ttl = serverModel.ttl ?: 0
    val membership = serverModel.membership?.toModel()

    class Membership(serverModel: LoginResponseServerModel.Membership) {
        val active: Boolean = serverModel.active
        val eligibleJoiningGift: Boolean = serverModel.eligibleJoiningGift
        // A null owner flag is treated as false.
        val owner: Boolean = serverModel.owner == true
    }
}
