/*
 * Keeps the same per-item folder layout as SavedItemsPPUtils, but under saved_items/text_editor/.
 * Each folder holds only the thumbnail and the configuration JSON, and the originalBitmap argument
 * is never used. Loading parses the JSON as TextEditorSaveData and fills the original-image slot
 * with Uri.EMPTY, so callers always get a SavedItem of the same shape.
 */
package com.solroro.canvas.Presenter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.graphics.scale
import com.solroro.canvas.Contracts.ISavedItemsContract
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Fragment.TextEditorSaveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText

class SavedItemsTextEditorUtils(var context: Context): ISavedItemsContract.IUtils{

    companion object {
        val SAVED_ITEMS_FOLDER = "/saved_items/text_editor/"
        val thumbnailFileName = "thumbnail.jpg"
        val originalImageFileName = "original.png"
        val configurationFileName = "configuration.json"
    }

    /**
     * The side of the square thumbnail: any input, such as 800x600, is scaled to 510x510.
     */
    private val THUMBNAIL_SIDE_SIZE = 510

    @Throws(IOException::class)
    override fun saveConfigurationAndThumbnail(configuration: ISavedItemsContract.SavedConfiguration, thumbnail: Bitmap, originalBitmap: Bitmap?): String {
        // The random id names the folder and is the only handle returned for loading or removing
        // the item later.
        val folderId = Utils.getRandomString(20)
        val filePath = context.filesDir.absolutePath + SAVED_ITEMS_FOLDER + folderId + File.separator
        val file = File(filePath)
        file.mkdirs()

        val thumbnailFile = File(filePath + thumbnailFileName)
        val thumbnailOutputStream = FileOutputStream(thumbnailFile)

        // JPEG at quality 100 after scaling, with the source thumbnail bitmap left as it was.
        thumbnailOutputStream.use { thumbnail.scale(THUMBNAIL_SIDE_SIZE, THUMBNAIL_SIDE_SIZE).compress(Bitmap.CompressFormat.JPEG, 100, it) }

        val jsonSerializedConfiguration = configuration.serialize()

        val configurationFile = File(filePath + configurationFileName)
        configurationFile.createNewFile()
        configurationFile.writeText(jsonSerializedConfiguration)

        return folderId
    }

    /**
     * Any read or parse exception is printed and turned into a null result.
     */
    override fun loadConfigurationForId(id: String): ISavedItemsContract.SavedItem? {
        val filePath = context.filesDir.absolutePath + SAVED_ITEMS_FOLDER + id + File.separator
        val fileDir = File(filePath)

        val configurationFile = File(fileDir, configurationFileName)
        try {
            val configuration = TextEditorSaveData().deserialize(configurationFile.readText())
            val thumbnailUri = Uri.fromFile(File(fileDir, thumbnailFileName))
            // This type never writes an original image, so the item carries an empty URI there.
            val originalImageUri = Uri.EMPTY
            return ISavedItemsContract.SavedItem(configuration, thumbnailUri, originalImageUri)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    override fun removeConfiguration(id: String) {
        val filePath = context.filesDir.absolutePath + SAVED_ITEMS_FOLDER + id + File.separator
        val fileDir = File(filePath)
        // This deletes the folder together with its thumbnail and configuration, and the Boolean
        // result is ignored.
        fileDir.deleteRecursively()
    }
}
