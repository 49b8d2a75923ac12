/*
 * Lists user roles by their server role strings, with Undefined standing in for unrecognised ones.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues

enum class UserRole(override val value: String): WithValues {
    SuperUser("app:su"),
    Instructor("app:instructor"),
    Undefined("undefined");

    companion object: EnumCompanion<UserRole>
}
