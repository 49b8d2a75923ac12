/*
 * Keeps a history of viewed experiences as one JSON list stored under the HistoryItems key through
 * LocalDataSvc. Each method works on that whole list: readers decode it, and writers decode it,
 * change entries in memory and encode the full list back, so there are no partial updates. Empty
 * or undecodable stored text is treated as an empty history. Both services are injected lazily by
 * Koin.
 */
package com.solroro.studio.services

import android.content.Context
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.HistoryItemDomainModel
import com.solroro.studio.models.id.ExperienceId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HistoryDataSvc(context: Context) : KoinComponent {

    val localDataSvc: LocalDataSvc by inject()
    val appConfigSvc: AppConfigSvc by inject()

    /**
     * Returns entries in stored order. A decode failure prints its stack trace and yields an empty
     * list, and so does a stored JSON null, because the serializer is nullable.
     */
    fun getHistoryItems(): List<HistoryItemDomainModel> {
        return localDataSvc.getString(LocalDataKey.HistoryItems)
            .takeIf { it != "" }
            ?.let { json ->
                try {
                    Json.decodeFromString(ListSerializer(HistoryItemDomainModel.serializer()).nullable, json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            ?: emptyList()
    }

    /**
     * Changes the flag in place on the decoded entry, so encoding items afterwards carries the
     * change. Only the first entry with this id is touched. When no entry matches or the flag
     * already has the requested value, nothing is written.
     */
    fun updateBookmark(expId: ExperienceId, isBookmarked: Boolean) {
        val items =  localDataSvc.getString(LocalDataKey.HistoryItems).takeIf { it != "" }?.let { json ->
            try {
                Json.decodeFromString(ListSerializer(HistoryItemDomainModel.serializer()).nullable, json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }?.toMutableList() ?: mutableListOf()
        val item = items.firstOrNull { it.experienceId == expId }

        if(item != null && item.isBookmarked != isBookmarked) {
            item.isBookmarked = isBookmarked

            localDataSvc.saveString(LocalDataKey.HistoryItems, Json.encodeToString(
                ListSerializer(HistoryItemDomainModel.serializer()),
                items
            ))
        }

    }

    fun addHistoryItem(experience: ExperienceDomainModel) {
        val expId = experience.id
        val myStudioExperiment = appConfigSvc.myStudioExperience

        // Visits to the experience set as myStudioExperience are not recorded.
        if(myStudioExperiment != null && myStudioExperiment == expId) {
            return
        }

        // If the stored text cannot be decoded, the list starts empty and the save below replaces
        // that text with just this visit.
        val items =  localDataSvc.getString(LocalDataKey.HistoryItems).takeIf { it != "" }?.let { json ->
            try {
                Json.decodeFromString(ListSerializer(HistoryItemDomainModel.serializer()).nullable, json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }?.toMutableList() ?: mutableListOf()

        val item = items.firstOrNull { it.experienceId == experience.id }

        // A repeat visit refreshes the existing entry instead of adding a second one. For example,
        // visiting A, B, then A again leaves two entries, A still first, with the newest
        // updatedTime.
        if(item != null) {
            item.apply {
                updatedTime = System.currentTimeMillis()
                instructorId = experience.instructorId
                posterUrl = experience.preview.posterImageUrl.toString()
                experienceName = experience.name
                // isBookmarked is left as it is, so a repeat visit keeps any bookmark set on the entry.
                imageAspectRatio = experience.preview.aspectRatio
                instructorName = experience.instructorName
                instructorAvatar = experience.instructorAvatarUrl.toString()
            }
        } else {
            // New entries go to the end unbookmarked, so list order is first-visit order and
            // recency has to be read from updatedTime.
            items.add(HistoryItemDomainModel(
                experience.id,
                System.currentTimeMillis(),
                experience.instructorId,
                experience.instructorName,
                experience.instructorAvatarUrl.toString(),
                experience.preview.posterImageUrl.toString(),
                experience.name,
                false,
                experience.preview.aspectRatio
            ))
        }

        localDataSvc.saveString(LocalDataKey.HistoryItems, Json.encodeToString(
            ListSerializer(HistoryItemDomainModel.serializer()),
            items
        ))
    }

    /**
     * Deletes the whole stored list at once, bookmarks included.
     */
    fun removeAllItems() {
        localDataSvc.removeObject(LocalDataKey.HistoryItems)
    }
}
