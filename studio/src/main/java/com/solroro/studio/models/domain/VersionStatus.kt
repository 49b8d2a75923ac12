/*
 * Lists version statuses by their server strings, with Undefined as the fallback for unknown
 * statuses.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues

enum class VersionStatus(override val value: String): WithValues {
    OK("OK"),
    Expired("Expired"),
    Undefined("undefined");

    companion object: EnumCompanion<VersionStatus>
}
