package com.solroro.studio.models.id

/**
 * The id of an experience session, as the server sends it.
 */
typealias SessionId = ExperienceSessionId
