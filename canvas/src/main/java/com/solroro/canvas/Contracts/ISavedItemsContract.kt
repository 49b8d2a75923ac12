/*
 * Describes saved configurations with thumbnails. IUtils stores, loads and removes items by id,
 * SavedConfiguration round-trips through a string, and SavedItem bundles a configuration with its
 * image URIs.
 */
package com.solroro.canvas.Contracts

import android.graphics.Bitmap
import android.net.Uri

import java.io.IOException

interface ISavedItemsContract {

    interface IUtils {
        /**
         * Declared to throw IOException so Java callers must handle it; originalBitmap defaults to
         * null.
         */
        @Throws(IOException::class)
        fun saveConfigurationAndThumbnail(configuration: SavedConfiguration, thumbnail: Bitmap, originalBitmap: Bitmap? = null): String
        fun loadConfigurationForId(id: String): SavedItem?
        fun removeConfiguration(id: String)
    }

    interface SavedConfiguration {
        fun serialize(): String
        fun deserialize(string: String): SavedConfiguration
    }

    data class SavedItem(val configuration: SavedConfiguration, val thumbnailUrl: Uri, val originalImageUri: Uri)
}
