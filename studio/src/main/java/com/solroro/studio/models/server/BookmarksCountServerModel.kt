/*
 * Serializable wrapper around a single integer count field.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class BookmarksCountServerModel(val count: Int);
