/*
 * Keeps only the membership id and joining-gift eligibility from a subscribe response.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.SubscribeResultServerModel

class SubscribeResultDomainModel(serverModel: SubscribeResultServerModel) {
	val membershipId = serverModel.membership.id
	val eligibleJoiningGift = serverModel.eligibleJoiningGift
}
