/*
 * Wraps one filter button decoded from server JSON. Name, avatar and raw values are copied from
 * the server model at construction. The selected flag is Compose state, so UI that reads it
 * recomposes when it is toggled. Instances are built through from, which turns any decoding
 * failure into null.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.models.server.ExperienceFilterButtonServerModel
import com.solroro.studio.utils.toNullableUri
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class ExperienceFilterButtonDomainModel(val serverModel: ExperienceFilterButtonServerModel) {
    val name: String = serverModel.name
    /**
     * A null avatar, or one that toNullableUri maps to null, falls back to Uri.EMPTY.
     */
    val avatar: Uri = serverModel.avatar?.toNullableUri() ?: Uri.EMPTY
    val values: List<JsonElement> = serverModel.values

    var selected by mutableStateOf(false)

    companion object {
        val json = Json { 
            ignoreUnknownKeys = true
            explicitNulls = false
        }
        
        fun from(serverModel: JsonElement): ExperienceFilterButtonDomainModel? {
            val model = try {
                // The element is turned back into a string and decoded again, skipping unknown
                // keys; any exception gives null instead of being thrown.
                json.decodeFromString<ExperienceFilterButtonServerModel?>(serverModel.toString())
            } catch (e: Exception) {
                null
            }
            return model?.let { ExperienceFilterButtonDomainModel(it) }
        }
    }
}
