/*
 * Keeps each saved artwork as its own folder, named by the artwork id, inside a save folder under
 * the app's files directory whose name each subclass supplies. Saving writes an outline PNG, an
 * original image, one PNG per layer in a "layers" subfolder, and a JSON configuration listing the
 * layer files. Reading lists those folders newest first and hands each one to the subclass's
 * createSavedItemWithDirectory to build an item. Every bitmap passed to saveArtworkImage is
 * recycled after it is written, so callers must not draw it again.
 */
package com.solroro.studio.services

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ArtworkLayerDataModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.photoEditor.PhotoEditorLayer
import java.io.File
import java.util.Arrays
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class SavedArtworksDataService(val context: Context): KoinComponent {

    private val bitmapSvc: BitmapSvc by inject()

    private val layersFolderName = "layers"
    /**
     * Every path this class builds starts with this folder, so two subclasses with the same name
     * would read and delete each other's artworks.
     */
    abstract var saveFolderName: String
    val outlineFilename = "outline.png"
    val configurationFilename = "configuration.json"
    val originalImageFilename = "original.jpg"

    /**
     * A null result makes getSavedArtworkItems skip that folder, while getArtworkImageWithId
     * returns the null to its caller.
     */
    abstract fun createSavedItemWithDirectory(directory: File): SavedArtworkItem?

    fun getSavedArtworkItems(): ArrayList<ArtworkImage> {
        val list = arrayListOf<ArtworkImage>()
        val directory = File(context.filesDir, saveFolderName)
        // listFiles gives null when the save folder does not exist yet, which yields an empty
        // list.
        val files = directory.listFiles()
        if (files != null) {
            // newest first
            Arrays.sort( files, Comparator { i1, i2 -> i2.lastModified().compareTo( i1.lastModified()) })
            for (file in files) {
                val artwork = createSavedItemWithDirectory( file )
                artwork?.let { list.add( it.artworkImage ) }
            }
        }
        return list
    }

    fun getArtworkImageWithId(id: String ): SavedArtworkItem? =
        createSavedItemWithDirectory( File( context.filesDir.absolutePath + File.separator + saveFolderName + File.separator + id) )

    /**
     * The id folder must already exist, since createNewFile fails when the parent directory is
     * missing; an existing file is overwritten in full.
     */
    fun updateItemConfiguration(id: String, configuration: SavedArtworkConfiguration) {
        val directoryPath = saveFolderName + File.separator + id
        val directory = File(context.filesDir.absolutePath + File.separator + directoryPath)
        val configurationFile = File(directory, configurationFilename)
        if (!configurationFile.exists()) configurationFile.createNewFile()
        configurationFile.writeText( configuration.serialize() )
    }

    fun saveArtworkImage(id: String = "", type: ArtworkType,
                         artworkBitmap: Bitmap?, originalImage: Bitmap?,
                         layers: List<PhotoEditorLayer>, configuration: SavedArtworkConfiguration): ArtworkImage {
        // An empty id starts a new artwork named by the current millisecond time, while a given id
        // writes over the files already in that folder.
        val artId = if( id == "" ) System.currentTimeMillis().toString() else id
        val directoryPath = saveFolderName + File.separator + artId
        val directory = File(context.filesDir.absolutePath + File.separator + directoryPath)
        directory.mkdirs()
        var imageUri: Uri? = null
        if( artworkBitmap != null ) {
            val imageFile = bitmapSvc.saveBitmap(artworkBitmap, directoryPath, outlineFilename, Bitmap.CompressFormat.PNG )
            imageUri = Uri.fromFile( imageFile )
            // Recycled right after writing, so the caller's bitmap is unusable once this returns.
            artworkBitmap.recycle()
        }
        var originalUri: Uri? = null
        if ( originalImage != null ) {
            val imageFile = bitmapSvc.saveBitmap(originalImage, directoryPath, originalImageFilename, Bitmap.CompressFormat.PNG )
            originalUri = Uri.fromFile( imageFile )
        }
        originalImage?.recycle()
        val layersModels = mutableStateListOf<ArtworkLayerDataModel>()
        val layersFolderPath = context.filesDir.absolutePath + File.separator + saveFolderName + File.separator + artId + File.separator + layersFolderName
        val layersFolder = File(layersFolderPath)
        // The layers subfolder is only created when there is at least one layer.
        if (layers.isNotEmpty()) layersFolder.mkdirs()
        for (layer in layers) {
            // The file name comes from the layer name, so two layers with the same name write to
            // one file but still add two model entries.
            val layerImageFile = bitmapSvc.saveBitmap(layer.bitmap, layersFolderPath, layer.name + ".png", Bitmap.CompressFormat.PNG )
            layer.bitmap.recycle()
            layersModels.add( ArtworkLayerDataModel(layer.name, Uri.fromFile( layerImageFile )) )
        }
        // Replaces whatever layers the configuration held, so the saved JSON matches the files
        // just written.
        configuration.layers = layersModels
        val fileName = configurationFilename
        val configurationFile = File( directory, fileName )
        configurationFile.createNewFile()
        configurationFile.writeText( configuration.serialize() )
        return ArtworkImage(artId, type,"", imageUri, originalUri, layersModels )
    }

    fun deleteAllImages() {
        val directory = File( context.filesDir.absolutePath + File.separator + saveFolderName + File.separator )
        // Removes the save folder itself as well as every artwork in it.
        if ( directory.exists() ) directory.deleteRecursively()
    }

    fun deleteImageWithId(id: String ) {
        val directory = File( context.filesDir.absolutePath + File.separator + saveFolderName + File.separator + id )
        if ( directory.exists() ) directory.deleteRecursively()
    }

}
