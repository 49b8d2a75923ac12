/*
 * Builds filter button groups and a suggestion list from a server map keyed by group name. The
 * constructor fills filters for six fixed keys, and the getters regroup them for the UI. Every
 * list holds the same button objects, so a selection made through one getter shows in the others.
 * resetSelections clears that shared state.
 */
package com.solroro.studio.models.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExperienceFilterConfigDomainModel(val serverModel: HashMap<String, JsonElement>) {
    val filters: HashMap<String, List<ExperienceFilterButtonDomainModel>> = hashMapOf()
    val suggestions: MutableList<String>

    init {
        // Only array entries that are objects with a name key add a suggestion; a missing or
        // non-array popular value gives an empty list.
        suggestions = getSuggestions(serverModel["popular"])?.toMutableList() ?: mutableListOf()
        filters["medium"] = getFilterButtonList(serverModel["medium"])
        filters["enableTrace"] = getFilterButtonList(serverModel["enableTrace"])
        filters["accessLevel"] = getFilterButtonList(serverModel["accessLevel"])
        filters["instructor"] = getFilterButtonList(serverModel["instructor"])
        filters["lod"] = getFilterButtonList(serverModel["lod"])
        filters["tags:collection"] = getFilterButtonList(serverModel["tags:collection"])
    }

    private fun getSuggestions(jsonElement: JsonElement?): List<String>? {
        return (jsonElement as? JsonArray)?.mapNotNull { elem ->
            (elem as? JsonObject)?.takeIf { it.containsKey("name") }?.get("name")?.jsonPrimitive?.content
        }
    }

    private fun getFilterButtonList(jsonElement: JsonElement?): List<ExperienceFilterButtonDomainModel> {
        val filterButtonList = if (jsonElement is JsonArray) {
            // Entries that fail to decode are dropped, so an array of three with one bad entry
            // gives two buttons; a non-array value gives an empty group.
            jsonElement.mapNotNull { ExperienceFilterButtonDomainModel.from(it) }
        } else {
            listOf()
        }
        return filterButtonList
    }

    val getFiltersMedium: List<ExperienceFilterButtonDomainModel>
        get() {
            return filters["medium"] ?: listOf()
        }

    val getFiltersContent: List<ExperienceFilterButtonDomainModel>
        get() {
            return filters["lod"] ?: listOf()
        }

    // Type filters combine the trace, access level and collection tag groups
    val getFiltersType: List<ExperienceFilterButtonDomainModel>
        get() {
            return (filters["enableTrace"] ?: listOf()) + (filters["accessLevel"] ?: listOf()) + (filters["tags:collection"] ?: listOf())
        }

    val getFiltersArtist: List<ExperienceFilterButtonDomainModel>
        get() {
            return filters["instructor"] ?: listOf()
        }

    /**
     * Selection lives on the button objects, so this also clears lists the getters returned
     * earlier.
     */
    fun resetSelections() {
        for (filterList in filters) {
            for (filter in filterList.value) {
                filter.selected = false
            }
        }
    }
}
