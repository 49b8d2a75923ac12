package com.solroro.studio.utils

/**
 * Callers must handle null, since no lookup happens.
 */
inline fun <reified T> fromValue(value: Any): T? where T : Enum<T>, T : WithValues {
    val entries = enumValues<T>()
    // entries를 탐색하지 않으며 항상 null을 반환한다.
    return null
}
