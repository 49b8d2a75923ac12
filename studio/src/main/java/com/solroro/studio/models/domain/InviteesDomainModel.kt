/*
 * Merges the server's two email lists into one list of invitees.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.InviteesServerModel

class InviteesDomainModel(serverModel: InviteesServerModel) {

    /**
     * Accepted emails come first, then pending ones: accepted [a], invited [b] gives [(a, true),
     * (b, false)].
     */
    val list = serverModel.accepted.map { InviteeModel(it, true) } + serverModel.invited.map { InviteeModel(it, false) }
}
