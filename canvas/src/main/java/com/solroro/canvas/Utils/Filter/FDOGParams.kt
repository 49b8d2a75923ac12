/*
 * Holds the tunable settings of one line-drawing filter and stores them as JSON with Gson;
 * deserialize builds a new instance from the string, leaves the receiver unchanged and throws
 * JsonParseException on malformed JSON.
 */
package com.solroro.canvas.Utils.Filter

import com.solroro.canvas.Contracts.ISavedItemsContract
import com.google.gson.Gson
import com.google.gson.JsonParseException

class FDOGParams(
    var blackness: Float = 0.0f,
    var contours: Float = 1.6f,
    var lineWidth: Float = 0.8f,
    var details: Float = 100.0f,
    var despeckle: Int = 4,
    var blur: Boolean = true,
    var uid: String = ""
) : ISavedItemsContract.SavedConfiguration {
    override fun serialize(): String {
        return Gson().toJson(this)
    }

    @Throws(JsonParseException::class)
    override fun deserialize(string: String): ISavedItemsContract.SavedConfiguration {
        return Gson().fromJson(string, FDOGParams::class.java)
    }
}
