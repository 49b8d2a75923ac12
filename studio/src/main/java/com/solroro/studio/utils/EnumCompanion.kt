/*
 * Empty marker for enum companion objects, which lets them use the fromValue extension.
 */
package com.solroro.studio.utils

interface EnumCompanion<T: Enum<T>> {
}
