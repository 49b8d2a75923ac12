/*
 * Wraps a server invite response, copying its invited value once when constructed.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.InviteUserResponseServerModel

class InviteUserResponseDomainModel(serverModel: InviteUserResponseServerModel) {

    val invited = serverModel.invited
}
