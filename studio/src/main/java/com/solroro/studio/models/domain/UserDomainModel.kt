/*
 * Builds a cacheable user from a login response, taking identity from its user part and flags from
 * its membership part. Missing parts yield empty strings, Uri.EMPTY, an empty role list or false.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.id.UserId
import com.solroro.studio.models.server.LoginResponseServerModel
import com.solroro.studio.services.Cacheable
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.utils.fromValue
import com.solroro.studio.utils.toNullableUri

// wrapper for a user resource
class UserDomainModel(serverModel: LoginResponseServerModel): Cacheable<UserId> {
    val id: UserId = serverModel.user?.id ?: UserId("")
    val name: String = serverModel.user?.name ?: ""
    val username: String = serverModel.user?.username ?: ""
    val avatar: Uri = serverModel.user?.avatar?.toNullableUri() ?: Uri.EMPTY
    val email: String = serverModel.user?.email ?: ""
    /**
     * Unrecognised role strings become Undefined, so the list keeps one entry per server role.
     */
    val roles: List<UserRole> = serverModel.user?.roles?.map { UserRole.fromValue(it) ?: UserRole.Undefined } ?: emptyList()
    /**
     * Matched on the Int value, this is null when the server group is absent or unknown.
     */
    val ug: UserGroup? = UserGroup.entries.firstOrNull { it.value == serverModel.user?.ug }
    var membershipActive: Boolean = serverModel.membership?.active == true
    var eligibleJoiningGift: Boolean = serverModel.membership?.eligibleJoiningGift == true
    val membershipOwner: Boolean = serverModel.membership?.owner == true
    val intercomHash: String = serverModel.intercomHash ?: ""

    /**
     * It is recomputed on each read from the two mutable flags. For example, active without gift
     * gives Member, and gift without active gives NotMember.
     */
    val membershipType get() = when {
        membershipActive && eligibleJoiningGift -> SubscribeFlowSvc.Membership.GiftEligibleMember
        membershipActive -> SubscribeFlowSvc.Membership.Member
        else -> SubscribeFlowSvc.Membership.NotMember
    }

    override val cacheId: UserId = id
}
