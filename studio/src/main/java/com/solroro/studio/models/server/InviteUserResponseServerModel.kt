/*
 * Decodes the invite result and converts it by passing itself to InviteUserResponseDomainModel;
 * invited has no default, so decoding fails when it is absent.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.InviteUserResponseDomainModel
import kotlinx.serialization.Serializable

// Response: { "invited": boolean }

@Serializable
class InviteUserResponseServerModel(
    val invited: Boolean
) {
    fun toModel(): InviteUserResponseDomainModel {
        return InviteUserResponseDomainModel(this)
    }
}
