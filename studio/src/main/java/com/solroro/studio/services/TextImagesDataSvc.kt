/*
 * Loads and patches text artworks that are saved as one folder per item under the app's files
 * directory, each holding an outline image and a JSON configuration. createSavedItemWithDirectory
 * turns one folder into an ArtworkImage of type Text, copying layers, transformation and surface
 * from the configuration, and returns null on any failure. The two update methods rebuild the
 * folder path from an id, decode the stored configuration, change one field and write the whole
 * JSON back. All reading and writing goes through TextItemConfiguration.
 */
package com.solroro.studio.services

import android.content.Context
import android.net.Uri
import com.solroro.studio.R
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.screens.creation.ArtworkImage
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TextImagesDataSvc(context: Context) : SavedArtworksDataService(context)
{
    /**
     * Keys missing from the stored JSON take these defaults, so an empty instance is valid and can
     * serve as the decoder entry point.
     */
    @Serializable
    class TextItemConfiguration(
        val text:           String                    = "",
        val alignmentIndex: Int                       = 1,
        val lineHeightIndex: Int                      = 0,
        val fontResourceId: Int                       = R.font.souses,
        val textSize:       Float                     = 0f
    ): SavedArtworkConfiguration()
    {
        override fun serialize(): String
        {
            val json = Json { ignoreUnknownKeys = true }
            return json.encodeToString(this)
        }
        /**
         * The receiver's values are ignored: a fresh instance is decoded and returned, which is
         * why callers build a throwaway TextItemConfiguration() first.
         */
        override fun deserialize(serializedData: String): SavedArtworkConfiguration
        {
            // ignoreUnknownKeys lets JSON with extra keys decode instead of throwing.
            val json = Json { ignoreUnknownKeys = true }
            return json.decodeFromString<TextItemConfiguration>(serializedData)
        }
    }
    class SavedTextItem(artworkImage: ArtworkImage, configuration: SavedArtworkConfiguration): SavedArtworkItem(artworkImage, configuration)

    /**
     * The update methods join this name with an id to find an item's folder.
     */
    override var saveFolderName: String = "text_images"

    override fun createSavedItemWithDirectory(directory: File): SavedArtworkItem?
    {
        // A plain file in the scan yields null rather than an item.
        if (!directory.isDirectory)
        {
            return null
        }

        val name = directory.name
        val outline = File(directory, this.outlineFilename)
        // The folder name becomes the artwork name, and the URI points at the outline file without
        // checking that it exists.
        val artworkImage = ArtworkImage(name, ArtworkType.Text, artworkUri = Uri.fromFile(outline))
        val configurationFile = File(directory, this.configurationFilename)
        try {
            val configuration = TextItemConfiguration().deserialize(configurationFile.readText())
            configuration.layers?.let { artworkImage.layers.addAll(elements = it) }
            artworkImage.transformation = configuration.transformation
            // A stored name that matches no Size constant falls back to Square instead of
            // discarding the whole item.
            val surface = try {
                AROutlineLayer.Size.valueOf(configuration.surface)
            } catch (e: Exception) {
                AROutlineLayer.Size.Square
            }
            artworkImage.surface = surface

            return SavedTextItem(
                artworkImage  = artworkImage,
                configuration = configuration
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * A null transformation is a no-op, and so is an id with no saved configuration; otherwise a
     * read-modify-write.
     */
    fun updateImageTransformation(id: String, newTransformation: ProjectDomainModel.ImageTransformation?)
    {
        newTransformation ?: return

        // The id is the folder name, the same value createSavedItemWithDirectory reads from
        // directory.name.
        val folderName = "${this.saveFolderName}${File.separator}$id"
        val artworkFolder = File("${this.context.filesDir.absolutePath}${File.separator}$folderName")
        val configurationFile = File(artworkFolder, configurationFilename)
        // saveArtworkImage always writes the configuration; without one the item no longer exists.
        if (!configurationFile.exists()) return

        try {
            // Only the transformation field changes; the rest of the stored configuration is
            // decoded and written back as it was.
            val config = TextItemConfiguration().deserialize(configurationFile.readText())
            config.transformation = newTransformation
            configurationFile.writeText(config.serialize())
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun updateImageSurface(id: String, surface: AROutlineLayer.Size?)
    {
        surface ?: return

        val folderName = "${this.saveFolderName}${File.separator}$id"
        val artworkFolder = File("${this.context.filesDir.absolutePath}${File.separator}$folderName")
        val configurationFile = File(artworkFolder, configurationFilename)
        // saveArtworkImage always writes the configuration; without one the item no longer exists.
        if (!configurationFile.exists()) return

        try {
            val config = TextItemConfiguration().deserialize(configurationFile.readText())
            // The enum is stored by name, which createSavedItemWithDirectory turns back into a
            // Size with valueOf.
            config.surface = surface.name
            configurationFile.writeText(config.serialize())
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
