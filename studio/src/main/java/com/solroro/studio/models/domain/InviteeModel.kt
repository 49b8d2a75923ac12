/*
 * Pairs an invitee's email with whether that invitation was accepted.
 */
package com.solroro.studio.models.domain

data class InviteeModel(
    val email: String,
    val accepted: Boolean,
)
