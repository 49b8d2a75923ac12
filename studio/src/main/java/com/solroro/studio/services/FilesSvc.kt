/*
 * Copies files into the app cache directory on the IO dispatcher and builds sorted lists of asset
 * files as music items.
 */
package com.solroro.studio.services

import android.content.Context

import com.solroro.studio.screens.timelapses.components.musicSelectorView.MusicFileItem

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FilesSvc(val context: Context) {

    private val tempFilesDir: File = context.cacheDir

    suspend fun copyFileToCache(sourceFile: File, tempFileName: String): File {
        // "clip.mov" gives "mov" and "a.b.mp4" gives "mp4", while a name with no dot such as
        // "clip" falls back to "mp4".
        val extension = if (sourceFile.name.split(".").size > 1) {
            sourceFile.name.split(".").last()
        } else {
            "mp4"
        }

        // Reusing a tempFileName with the same extension targets the same cache file, and the
        // output stream truncates it, so the old copy is replaced.
        val destinationFile = File("${tempFilesDir.absolutePath}${File.separator}${tempFileName}.$extension")

        copyFile(sourceFile, destinationFile)
        return destinationFile
    }

    private suspend fun copyFile(sourceFile: File, destinationFile: File) {
        withContext(Dispatchers.IO) {
            if (!destinationFile.exists()) {
                destinationFile.createNewFile();
            }

            FileInputStream(sourceFile).use { source ->
                FileOutputStream(destinationFile).use { destination ->
                    val buf = ByteArray(1024);
                    var len = source.read(buf);
                    // read returns -1 at end of stream, which ends the loop, and data is copied in
                    // 1 KB chunks.
                    while (len > 0) {
                        destination.write(buf, 0, len);
                        len = source.read(buf);
                    }
                }
            }
        }
    }

    fun getFilesListFromAssetsFolder(folder: String): MutableList<MusicFileItem> {
        val result: MutableList<MusicFileItem> = mutableListOf()
        // A null listing leaves the result empty.
        context.assets.list(folder)?.forEach { filename ->
            val displayName = filename.substringBeforeLast('.', filename)
            result.add(MusicFileItem("$folder/$filename", displayName))
        }

        // Lists of zero or one item are already in order, so sorting is skipped.
        if (result.size > 1) {
            result.sortBy{ it.name }
        }
        return result
    }
}
