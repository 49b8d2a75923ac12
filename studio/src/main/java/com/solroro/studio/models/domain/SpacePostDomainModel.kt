/*
 * Builds a space post model from its server form, copying fields once when constructed, along with
 * nested media items and an enum that maps server type strings to known media kinds.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.models.server.SpaceMediaItemServerModel
import com.solroro.studio.models.server.SpacePostServerModel
import com.solroro.studio.services.Cacheable
import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues
import com.solroro.studio.utils.toLocalDateTime
import com.solroro.studio.utils.toNullableUri

class SpacePostDomainModel(
	serverModel: SpacePostServerModel
) : Cacheable<SpacePostId> {
	/**
	 * This is a getter rather than an initializer, so it reads id after construction even though
	 * id is declared below it.
	 */
	override val cacheId: SpacePostId get() = id
	val id: SpacePostId = serverModel.id
	val spaceId = serverModel.space
	val author = serverModel.author
	val spaceAuthorId = serverModel.spaceAuthorId
	val message = serverModel.message
	val primaryOrder = serverModel.primaryOrder
	val likes = serverModel.likes
	var commentsCount = serverModel.commentsCount
	val createdAt = serverModel.createdAt?.toLocalDateTime()
	val mediaItems = serverModel.mediaItems.map { it.toModel() }
	var isPlaceholder = false

	val experienceId = serverModel.parentEntityId

	/**
	 * A missing flag counts as not protected.
	 */
	val coppaProtected = serverModel.coppaProtected ?: false

	/**
	 * Becomes an empty string when there is no reply target.
	 */
	var replyToUser = serverModel.replyToUser?.username ?: ""

	class SpaceMediaItem(serverModel: SpaceMediaItemServerModel) {
		/**
		 * Compares the server type string with each enum value, and any unmatched type falls back
		 * to Unknown, so "Audio" becomes Unknown.
		 */
		val type = SpaceMediaItemType.values().firstOrNull { it.value == serverModel.type }
			?: SpaceMediaItemType.Unknown
		val url = serverModel.url?.toNullableUri()
		val poster = serverModel.poster?.toNullableUri()
		val aspectRatio = serverModel.aspectRatio
	}

	enum class SpaceMediaItemType(override val value: String) : WithValues {
		Image("Image"),
		Video("Video"),
		Unknown("Unknown"),
		;

		companion object : EnumCompanion<SpaceMediaItemType>
	}
}
