/*
 * Lists saved items from one of two folders under the app's files directory, picked by
 * SavedItemsType. It turns each subfolder into a preview model that holds the folder's name and a
 * thumbnail URI. getAllSavedItems sorts the entries newest first and passes each one to
 * createSavedItemFromDir, which skips plain files.
 */
package com.solroro.canvas.Model

import android.content.Context
import android.net.Uri
import com.solroro.canvas.Adapter.SavedItemsGridAdapter
import com.solroro.canvas.Presenter.SavedItemsPPUtils
import com.solroro.canvas.Presenter.SavedItemsTextEditorUtils
import com.solroro.canvas.View.Fragment.SavedItemsFragment
import java.io.File
import java.util.Arrays

class SavedItemsModel(var context: Context) {

    /**
     * Return: saved item arraylist.
     */
    fun getAllSavedItems(type: SavedItemsFragment.SavedItemsType): ArrayList<SavedItemsGridAdapter.SavedItemPreviewModel> {
        val savedItems = arrayListOf<SavedItemsGridAdapter.SavedItemPreviewModel>()

        val dir = if (type == SavedItemsFragment.SavedItemsType.PP) {
            File(context.filesDir.absolutePath + SavedItemsPPUtils.SAVED_ITEMS_FOLDER + File.separator)
        } else {
            File(context.filesDir.absolutePath + SavedItemsTextEditorUtils.SAVED_ITEMS_FOLDER + File.separator)
        }

        // listFiles returns null when the folder is missing or unreadable, and in that case the
        // method returns the empty list.
        val fileList = dir.listFiles()

        if (fileList != null) {
            // Comparing rhs to lhs sorts in descending order, so times 200 and 100 put the 200
            // item first.
            Arrays.sort(fileList, Comparator { lhs, rhs -> rhs.lastModified().compareTo(lhs.lastModified()) })

            for (item in fileList) {
                val savedItem = createSavedItemFromDir(item);
                if (savedItem != null) {
                    savedItems.add(savedItem)
                }
            }

            return savedItems
        }

        return savedItems
    }

    /**
     * Param: saved item directory.
     */
    fun createSavedItemFromDir(directory: File): SavedItemsGridAdapter.SavedItemPreviewModel? {
        if (directory.isDirectory) {
            val name = directory.name
            // The thumbnail name comes from SavedItemsPPUtils for both types, and the URI is built
            // without checking that the file exists.
            val thumbnailFileName = SavedItemsPPUtils.thumbnailFileName
            val thumbnailUri = Uri.fromFile(File(directory, thumbnailFileName))
            return SavedItemsGridAdapter.SavedItemPreviewModel(name, thumbnailUri)
        } else {
            return null
        }
    }
}
