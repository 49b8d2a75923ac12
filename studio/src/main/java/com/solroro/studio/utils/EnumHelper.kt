package com.solroro.studio.utils

/**
 * The entry whose value equals the given one, or null when none matches, so callers supply their
 * own fallback.
 */
inline fun <reified T> EnumCompanion<T>.fromValue(value: Any?): T? where T : Enum<T>, T : WithValues {
    val entries = enumValues<T>()
    return entries.firstOrNull { it.value == value }
}
