/*
 * Describes the serialized login reply and maps it to domain models. Each top-level field is
 * nullable, so a reply that leaves any of them out still deserializes. The conversion methods pass
 * the whole object to domain model constructors.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.LoginResponseDomainModel
import com.solroro.studio.models.domain.UserDomainModel
import com.solroro.studio.models.id.UserId
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseServerModel(
    val user: UserServerModel?,
    val token: String?,
    val refreshToken: String?,
    val ttl: Int?,
    val membership: Membership?,
    val intercomHash: String?,
) {
    fun toModel(): LoginResponseDomainModel {
        return LoginResponseDomainModel(this)
    }

    /**
     * Passes the full response, not only user, so the user model also receives the token and
     * membership fields.
     */
    fun toUserModel(): UserDomainModel {
        return UserDomainModel(this)
    }

    @Serializable
    class UserServerModel(
        val id: UserId,
        val name: String,
        val username: String,
        val avatar: String?,
        val email: String,
        val roles: List<String>,
        val ug: Int,
    )

    @Serializable
    data class Membership(
        val active: Boolean,
        val eligibleJoiningGift: Boolean,
        val owner: Boolean?,
    ) {
        /**
         * Maps on its own, without the outer response.
         */
        fun toModel(): LoginResponseDomainModel.Membership {
            return LoginResponseDomainModel.Membership(this)
        }
    }
}
