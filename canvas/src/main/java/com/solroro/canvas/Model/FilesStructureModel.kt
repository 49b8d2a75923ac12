/*
 * Keeps the app's files folder in step with a layout version number and clears scratch folders.
 * checkFilesStructure compares the stored version with the current one. On a mismatch it starts
 * deleting stale files and records the new version at once, without waiting for the deletion
 * thread. clearCacheFolders separately removes two scratch folders on its own thread.
 */
package com.solroro.canvas.Model

import android.content.Context
import com.solroro.canvas.Utils.AppConfig
import java.io.File

object FilesStructureModel {
    val currentFilesStructureVersion: Int = 1

    fun checkFilesStructure(context: Context){
        if (AppConfig.filesStructureVersion != currentFilesStructureVersion) {
            clearUnusedFiles(context)
            AppConfig.filesStructureVersion = currentFilesStructureVersion
        }
    }

    fun clearCacheFolders(context: Context){
        Thread{
            val cpxLapseFolderCache = File(context.cacheDir, "cpx_lapse")
            if (cpxLapseFolderCache.exists()){
                try {
                    cpxLapseFolderCache.deleteRecursively()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            val tempFolderDownloadFolder = File(context.filesDir.absolutePath, "temp")
            if (tempFolderDownloadFolder.exists()){
                try {
                    tempFolderDownloadFolder.deleteRecursively()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    private fun clearUnusedFiles(context: Context){
        Thread{
            val filesDir = context.filesDir
            if (filesDir.exists()) {
                // listFiles returns null when the folder can't be read, which ends the thread
                // quietly.
                val list = filesDir.listFiles() ?: return@Thread
                for (item in list) {
                    // Only top-level plain files are deleted; subfolders and their contents are
                    // kept.
                    if (item.isFile){
                        try {
                            item.delete()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }.start()
    }
}
