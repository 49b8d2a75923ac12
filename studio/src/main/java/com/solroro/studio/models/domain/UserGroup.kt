/*
 * Lists user groups by the integer code the server sends.
 */
package com.solroro.studio.models.domain

enum class UserGroup(val value: Int) {
    Ignore(0),
    Regular(1),
    Kid(2)
}
