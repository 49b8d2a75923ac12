/*
 * Keeps a key-to-text translation map that is filled from a strings file bundled in the app assets
 * and then overlaid with entries from a downloaded zip. initWithContext must run first, because
 * every read and download step returns without doing anything when no context is held. load()
 * fetches the remote URL from app config, resets the map from assets, then downloads and merges.
 * The dictionary getter fills an empty map from assets and starts the download in the background.
 * Merges copy the map under a lock and swap the reference, so readers see the whole old map or the
 * whole new one.
 */
package com.solroro.studio.services

import android.content.Context
import android.net.Uri
import com.solroro.studio.utils.unzip
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.lang.ref.WeakReference
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object LocalizationSvc : KoinComponent {
    private val appConfigSvc: AppConfigSvc by inject()
    internal val httpSvc: HTTPSvc by inject()

    /**
     * Path inside the app's assets, opened through AssetManager.
     */
    private const val DEFAULT_FILE_NAME = "en-US/en.lproj/Localizable.strings"
    /**
     * Path resolved against the folder the downloaded zip is extracted into.
     */
    private const val REMOTE_TRANSLATION_FILE_PATH = "Contents/Resources/en.lproj/Localizable.strings"

    private var weakContext: WeakReference<Context>? = null
    private var remoteFileUrl: Uri? = null

    /**
     * The map is replaced, not mutated in place; Volatile lets readers on other threads see the
     * new reference.
     */
    @Volatile
    private var mDictionary: MutableMap<String, String> = mutableMapOf()

    @OptIn(DelicateCoroutinesApi::class)
    val dictionary: Map<String, String>
        get() {
            // The map is returned right away; remote entries appear only after the background
            // merge swaps in a new map.
            if (mDictionary.isEmpty()) {
                readDefaultFile()
                GlobalScope.launch(Dispatchers.IO) { getFileFromServer() }
            }
            return mDictionary
        }

    fun initWithContext(context: Context) {
        weakContext = WeakReference(context)
    }

    /**
     * The URL is set before the download step, which returns early when it is null;
     * readDefaultFile runs before the download so remote entries land on top of the asset values.
     */
    suspend fun load() {
        remoteFileUrl = appConfigSvc.getLocalizationUrl()
        readDefaultFile()
        getFileFromServer()
    }

    private fun readDefaultFile() {
        val context = weakContext?.get() ?: return
        val am = context.assets ?: return
        val file = am.open(DEFAULT_FILE_NAME)
        // Assigning here discards any entries merged in earlier.
        mDictionary = readFile(file.reader().buffered())
    }

    // Parses lines of the form "key" = "value";
    private fun readFile(bufferedReader: BufferedReader): HashMap<String, String> {
        val dictionary = hashMapOf<String, String>()

        bufferedReader.use {
            var line = it.readLine()
            while (line != null) {
                // For "hello" = "Hi"; the split gives "hello" and "Hi"; the key drops the first
                // and last character (hello) and the value drops the first and last two (Hi);
                // lines with any other number of parts are skipped.
                val values = line.split(" = ")
                if (values.size == 2) {
                    val key = values[0].substring(1, values[0].length - 1)
                    val value = values[1].substring(1, values[1].length - 2)
                    // A repeated key keeps its last value.
                    dictionary[key] = value
                }
                line = it.readLine()
            }
        }

        return dictionary
    }

    internal suspend fun getFileFromServer() {
        val remoteUrl = remoteFileUrl ?: return
        val context = weakContext?.get() ?: return
        val rootPath = context.filesDir?.absolutePath ?: return

        withContext(Dispatchers.IO) {
            runCatching {
                val parentFolder = File(rootPath + File.separator + "Localization")
                parentFolder.deleteRecursively()

                // The folder name comes from the URL's hash code, so a different URL gets a
                // different folder.
                val fileFolderName = remoteUrl.hashCode().toString()
                val savedFolder = parentFolder.resolve(fileFolderName)

                if (readTranslationFile(savedFolder)) {
                    return@runCatching
                }

                parentFolder.mkdirs()

                val zipFile = parentFolder.resolve("localization.zip")
                val byteArray = httpSvc.downloadJsonByteArray(remoteUrl)
                zipFile.createNewFile()
                val stream = FileOutputStream(zipFile)
                stream.write(byteArray)
                stream.close()
                zipFile.unzip(savedFolder)
                zipFile.delete()

                // Other entries in the Localization folder are removed only after the new file has
                // been read.
                val notClearedFolders =
                    parentFolder.listFiles()!!.filter { file -> file != savedFolder }

                if (readTranslationFile(savedFolder)) {
                    notClearedFolders.forEach { it.deleteRecursively() }
                    return@runCatching
                }

                for (file in notClearedFolders) {
                    if (readTranslationFile(savedFolder)) {
                        break
                    }
                }
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    internal fun readTranslationFile(parentFolder: File): Boolean {
        val file = parentFolder.resolve(REMOTE_TRANSLATION_FILE_PATH)

        if (!file.exists()) {
            return false
        }

        val dictionary = readFile(BufferedReader(FileReader(file)))
        // Locking stops two merges from copying the same base map and losing each other's entries.
        synchronized(this) {
            val merged = HashMap(mDictionary)
            replaceOrAddValues(merged, dictionary)
            mDictionary = merged
        }
        return true
    }

    private fun replaceOrAddValues(
        originalDictionary: MutableMap<String, String>,
        newDictionary: Map<String, String>
    ) {
        // Remote values overwrite entries with the same key, and new keys are added.
        newDictionary.forEach { (key, value) ->
            if (originalDictionary.containsKey(key)) {
                originalDictionary[key] = value
            } else {
                originalDictionary[key] = value
            }
        }
    }
}
