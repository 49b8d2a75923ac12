/*
 * Contract for enum entries that carry the string used as their serialized key.
 */
package com.solroro.studio.utils

interface EnumStringKey {
    val key: String
}
