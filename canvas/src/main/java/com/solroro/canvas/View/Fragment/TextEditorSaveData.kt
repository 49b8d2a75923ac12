/*
 * A list of text-view save entries that serializes itself to JSON with Gson. Reading JSON back
 * builds a new instance and leaves the receiver unchanged.
 */
package com.solroro.canvas.View.Fragment

import com.solroro.canvas.Contracts.ISavedItemsContract
import com.google.gson.Gson
import com.google.gson.JsonParseException

class TextEditorSaveData: ArrayList<TextEditorFragment.TextViewSaveInfo>(), ISavedItemsContract.SavedConfiguration {
	override fun serialize(): String {
		return Gson().toJson(this)
	}
	
	/**
	 * Malformed input surfaces as Gson's JsonParseException or a subclass of it.
	 */
	@Throws(JsonParseException::class)
	override fun deserialize(string: String): ISavedItemsContract.SavedConfiguration {
		return Gson().fromJson(string, TextEditorSaveData::class.java)
	}
	
	
}
