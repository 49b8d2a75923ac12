/*
 * Shared contract that lets code read any typed identifier's underlying string.
 */
package com.solroro.studio.models.id

/**
 * Value classes used through this interface type are boxed at runtime.
 */
interface Id {
  val rawValue: String
}
