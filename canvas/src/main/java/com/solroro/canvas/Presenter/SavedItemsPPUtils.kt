/*
 * Stores each saved item in its own folder under the app's files directory at saved_items/pp/ plus
 * a random 20-character id. The folder holds an original PNG, a square JPEG thumbnail and the
 * configuration JSON. Saving returns that id, and loading and removal rebuild the same path from
 * it, so all three methods depend on the companion-object folder and file names matching. Loading
 * parses the JSON as FDOGParams.
 */
package com.solroro.canvas.Presenter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.graphics.scale
import com.solroro.canvas.Contracts.ISavedItemsContract
import com.solroro.canvas.Utils.Filter.FDOGParams
import com.solroro.canvas.Utils.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText

class SavedItemsPPUtils(var context: Context) : ISavedItemsContract.IUtils {

    companion object {
        val SAVED_ITEMS_FOLDER = "/saved_items/pp/"
        val thumbnailFileName = "thumbnail.jpg"
        val originalImageFileName = "original.png"
        val configurationFileName = "configuration.json"
    }

    /**
     * Thumbnails are scaled to an exact square whatever their shape, so a 1020x765 bitmap becomes
     * 510x510.
     */
    private val THUMBNAIL_SIDE_SIZE = 510

    @Throws(IOException::class)
    override fun saveConfigurationAndThumbnail(
        configuration: ISavedItemsContract.SavedConfiguration,
        thumbnail: Bitmap,
        originalBitmap: Bitmap?
    ): String {
        // The id is both the folder name and the value returned, and mkdirs also creates the
        // saved_items/pp parents on first use.
        val folderId = Utils.getRandomString(20)
        val filePath =
            context.filesDir.absolutePath + SAVED_ITEMS_FOLDER + folderId + File.separator
        val file = File(filePath)
        file.mkdirs()

        val originalImageFile =
            File(filePath + originalImageFileName)
        FileOutputStream(originalImageFile).use { originalImageOutputStream ->
            // Opening the FileOutputStream already creates original.png, so a null originalBitmap
            // leaves an empty file there.
            originalBitmap?.compress(Bitmap.CompressFormat.PNG, 100, originalImageOutputStream)
        }

        val thumbnailFile =
            File(filePath + thumbnailFileName)
        FileOutputStream(thumbnailFile).use { thumbnailOutputStream ->
            thumbnail.scale(THUMBNAIL_SIDE_SIZE, THUMBNAIL_SIDE_SIZE)
                .compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutputStream)
        }

        val jsonSerializedConfiguration = configuration.serialize()

        val configurationFile =
            File(filePath + configurationFileName)
        // createNewFile returns false if the file exists, but writeText replaces the contents
        // either way.
        configurationFile.createNewFile()
        configurationFile.writeText(jsonSerializedConfiguration)

        return folderId
    }

    /**
     * Returns null when the configuration file is missing or fails to parse. The thumbnail and
     * original URIs are built without checking that those files exist.
     */
    override fun loadConfigurationForId(id: String): ISavedItemsContract.SavedItem? {
        val filePath =
            context.filesDir.absolutePath + SAVED_ITEMS_FOLDER + id + File.separator
        val fileDir = File(filePath)

        val configurationFile =
            File(fileDir, configurationFileName)

        try {
            val configuration = FDOGParams().deserialize(configurationFile.readText())
            val thumbnailUri = Uri.fromFile(File(fileDir, thumbnailFileName))
            val originalImageUri = Uri.fromFile(File(fileDir, originalImageFileName))
            return ISavedItemsContract.SavedItem(configuration, thumbnailUri, originalImageUri)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    override fun removeConfiguration(id: String) {
        val filePath =
            context.filesDir.absolutePath + SAVED_ITEMS_FOLDER + id + File.separator
        val fileDir = File(filePath)
        // This removes the whole id folder with everything in it, and the Boolean result is
        // ignored.
        fileDir.deleteRecursively()
    }
}
