/*
 * Keeps photo artworks on disk, one folder per id under photo_images, holding an outline file, the
 * original image and a JSON configuration. createSavedItemWithDirectory rebuilds an ArtworkImage
 * from such a folder and applies the stored layers, transformation and surface to it. The update
 * methods each read the configuration, change one field and write the file back.
 * PhotoItemConfiguration defines that JSON and adds upload status and filter parameters to the
 * base configuration.
 */
package com.solroro.studio.services

import android.content.Context
import android.net.Uri
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.utils.filter.FDOGParams
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

class PhotoImagesDataSvc(context: Context): SavedArtworksDataService(context) {

    enum class UploadStatus {
        NotUploaded, Uploading, Uploaded
    }

    class SavedPhotoItem(
        artworkImage: ArtworkImage,
        configuration: SavedArtworkConfiguration
    ) : SavedArtworkItem(artworkImage, configuration) {}

    override var saveFolderName: String = "photo_images"

    /**
     * Returns null for a plain file. The folder name becomes the item id, so a folder named abc
     * yields a Photo ArtworkImage with id abc.
     */
    override fun createSavedItemWithDirectory(directory: File): SavedArtworkItem? {
        if(!directory.isDirectory) return null

        val id = directory.name

        val outlineFile = File(directory, outlineFilename)
        val imageFile = File(directory, originalImageFilename)

        val image = ArtworkImage(
            id,
            ArtworkType.Photo,
            "",
            Uri.fromFile(outlineFile),
            Uri.fromFile(imageFile)
        )

        val configFile = File(directory, configurationFilename)
        // A missing configuration, an unreadable one or bad JSON deletes the whole item through
        // deleteImageWithId and returns null, so a broken folder is removed rather than listed.
        try {
            val loadedConfiguration = PhotoItemConfiguration().deserialize(configFile.readText())

            // 로드된 설정을 기반으로 이미지 보이기
            loadedConfiguration.layers?.let { image.layers.addAll(it) }
            image.transformation = loadedConfiguration.transformation
            // An unknown surface name falls back to Square and does not fail the load.
            image.surface = try {
                AROutlineLayer.Size.valueOf(loadedConfiguration.surface)
            } catch (e: Exception) {
                AROutlineLayer.Size.Square
            }

            return SavedPhotoItem(image, loadedConfiguration)

        } catch (e: Exception) {
            this.deleteImageWithId(id)
            e.printStackTrace()
            return null
        }
    }

    /**
     * A null transformation is a no-op, and so is an id with no saved configuration. Only the
     * transformation field changes; the rest of the stored config is kept by reading it first.
     */
    fun updateImageTransformation(id: String, newTransformation: ProjectDomainModel.ImageTransformation?) {
        if (newTransformation == null) { return }
        val folderName = "${this.saveFolderName}${File.separator}$id"
        val dir = File(context.filesDir.absolutePath + File.separator + folderName)

        // saveArtworkImage always writes the configuration, so without one the item no longer
        // exists and there is nothing to update.
        val configFile = File(dir, configurationFilename)
        if (!configFile.exists()) return

        // Errors are printed and swallowed, so the caller gets no signal that the update failed.
        try {
            val configuration = PhotoItemConfiguration().deserialize(configFile.readText())
            configuration.transformation = newTransformation

            configFile.writeText(configuration.serialize())
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works like updateImageTransformation. The enum is stored by name, which is the form the
     * valueOf lookup reads back on load.
     */
    fun updateImageSurface(id: String, surface: AROutlineLayer.Size?) {
        if (surface == null) { return }
        val folderName = "${this.saveFolderName}${File.separator}$id"
        val dir = File(context.filesDir.absolutePath + File.separator + folderName)

        // saveArtworkImage always writes the configuration, so without one the item no longer
        // exists and there is nothing to update.
        val configFile = File(dir, configurationFilename)
        if (!configFile.exists()) return

        try {
            val configuration = PhotoItemConfiguration().deserialize(configFile.readText())
            configuration.surface = surface.name

            configFile.writeText(configuration.serialize())
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When a stored config lacks these keys, decoding fills in the constructor defaults.
     */
    @Serializable
    class PhotoItemConfiguration(
        var serverStatus: UploadStatus = UploadStatus.NotUploaded,
        val filter: FDOGParams = FDOGParams()
    ): SavedArtworkConfiguration() {

        override fun serialize(): String {
            // ignoreUnknownKeys lets configs with extra fields still decode. A new Json instance
            // is built on each call.
            return Json {
                ignoreUnknownKeys = true
            }.encodeToString(serializer(), this)
        }

        /**
         * Called on a throwaway instance, this returns a newly decoded object and leaves the
         * receiver unchanged.
         */
        override fun deserialize(serializedData: String): SavedArtworkConfiguration {
            val json = Json {
                ignoreUnknownKeys = true
            }
            return json.decodeFromString(serializer(), serializedData)
        }
    }
}
