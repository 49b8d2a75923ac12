/*
 * Serializable pair of display text and its highlight flag.
 */
package com.solroro.studio.screens.subscribe

import kotlinx.serialization.Serializable

@Serializable
data class IncludedItemInfo(val text: String, val highlight:Boolean)
