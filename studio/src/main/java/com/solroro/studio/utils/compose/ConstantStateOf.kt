/*
 * Wraps a fixed value as a read-only Compose State.
 */
package com.solroro.studio.utils.compose

import androidx.compose.runtime.State

fun <T> constantStateOf(value: T) = object : State<T> {
    override val value: T = value
}
