/*
 * Drives the text editor's save and load actions, reaching the context and view only through weak
 * references, so view calls are skipped once the view is gone. A save runs on a new background
 * thread and stores the returned id in lastSavedItemId, which a successful load also sets.
 * removeLastConfiguration and checkLastConfiguration act on that id, so they only have an effect
 * after a save or a load.
 */
package com.solroro.canvas.Presenter

import android.content.Context
import android.graphics.Bitmap

import com.solroro.canvas.Contracts.ITextEditorContract
import com.solroro.canvas.View.Fragment.TextEditorSaveData

import java.lang.ref.WeakReference

class TextEditorPresenter(
    var context: WeakReference<Context>,
    var v: WeakReference<ITextEditorContract.IView>
) :
    ITextEditorContract.IPresenter {

    /**
     * The context must still be reachable when the presenter is constructed; if the reference is
     * already cleared, the !! throws NullPointerException.
     */
    var savedItemsUtils = SavedItemsTextEditorUtils(context.get()!!)
    var lastSavedItemId: String = ""

    override fun removeLastConfiguration() {
        savedItemsUtils.removeConfiguration(lastSavedItemId)
    }

    override fun checkLastConfiguration(deletedItemId: String) {
        if (lastSavedItemId == deletedItemId){
            v.get()?.resetSaveItemBtn()
        }
    }

    override fun btnSaveItemClicked(textEditorSaveData: TextEditorSaveData, sourceBitmap: Bitmap) {
        v.get()?.setSaveItemButtonEnabled(false)
        // The saved notification appears before the save finishes; a failure later adds an error,
        // and the button stays disabled until the callback re-enables it.
        v.get()?.showItemSavedNotification()

        saveCurrentConfiguration(textEditorSaveData, sourceBitmap) { didSave ->
            if (!didSave) {
                v.get()?.showItemSaveError()
            }

            v.get()?.setSaveItemButtonEnabled(true)
        }
    }

    override fun saveCurrentConfiguration(
        textEditorSaveData: TextEditorSaveData,
        sourceBitmap: Bitmap,
        callback: (didSave: Boolean) -> Unit
    ) {

        // The callback runs on this worker thread, not on the caller's thread, and lastSavedItemId
        // is also written from here.
        Thread {
            try {
                lastSavedItemId = savedItemsUtils.saveConfigurationAndThumbnail(
                    textEditorSaveData,
                    sourceBitmap,
                    null
                )
            } catch (ex: java.lang.Exception) {
                callback(false)
                return@Thread
            }
            callback(true)
        }.start()
    }

    override fun loadConfigurationForId(id: String) {
        v.get()?.showLoading()

        val savedItem = savedItemsUtils.loadConfigurationForId(id)

        if (savedItem == null) {
            v.get()?.showError()
        } else {
            lastSavedItemId = id

            if (savedItem.configuration is TextEditorSaveData) {
                v.get()?.showConfiguration(savedItem)
            } else {
                v.get()?.showError()
            }
        }
    }
}
