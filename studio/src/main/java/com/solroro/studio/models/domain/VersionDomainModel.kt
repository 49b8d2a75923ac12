/*
 * Wraps a version check result, mapping the server status string to VersionStatus, or Undefined
 * when nothing matches.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.VersionServerModel
import com.solroro.studio.utils.fromValue

// wrapper for the version data
class VersionDomainModel(serverModel: VersionServerModel) {
    val status: VersionStatus = VersionStatus.fromValue(serverModel.status) ?: VersionStatus.Undefined
}
