/*
 * Serializable lists of accepted and invited strings; toModel passes this whole object to
 * InviteesDomainModel's constructor.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.InviteesDomainModel
import kotlinx.serialization.Serializable

@Serializable
class InviteesServerModel(
    val accepted: List<String>,
    val invited: List<String>,
) {
    fun toModel(): InviteesDomainModel {
        return InviteesDomainModel(this)
    }
}
