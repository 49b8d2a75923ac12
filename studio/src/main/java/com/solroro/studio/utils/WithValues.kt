/*
 * Declares a single nullable value property for implementing types to expose.
 */
package com.solroro.studio.utils

interface WithValues {
    val value: Any?
}
