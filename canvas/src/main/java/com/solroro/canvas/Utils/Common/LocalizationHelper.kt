/*
 * Builds a key-to-text map for UI strings: an English table in the app's assets is parsed first,
 * then a zip downloaded from a configured path is unpacked into app storage and its table is
 * merged over the defaults. The map is built lazily on the first getDictionary call and lives in
 * one shared mutable field. init must run before that call, because initDictionary needs the held
 * context; without it the map stays empty and loading is retried on each later call.
 */
package com.solroro.canvas.Utils.Common

import android.content.Context
import android.util.Log
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.unzip
import com.solroro.canvas.Utils.Networking.NetworkManager
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.lang.ref.WeakReference

object LocalizationHelper {

    val DEFAULT_FILE_NAME = "en-US/en.lproj/Localizable.strings"
    val REMOTE_TRANSLATION_FILE_PATH = "Contents/Resources/en.lproj/Localizable.strings"

    var TAG = "LocalizationHelper"
    /**
     * Held weakly so this singleton does not keep a Context alive; once it is collected,
     * initDictionary returns without loading anything.
     */
    var weakContext: WeakReference<Context>? = null
    var REMOTE_FILE_PATH = ""

    /**
     * Replaced wholesale by readDefaultFile, then changed in place when the remote table arrives,
     * so callers holding the returned map see the later merge.
     */
    internal var mDictionary = HashMap<String, String>()
    fun getDictionary(): HashMap<String, String> {
        if (mDictionary.size  == 0){
            initDictionary()
        }
        return mDictionary
    }

    ///////////////////////////////////////////////////////////////////////////
    // initialize
    ///////////////////////////////////////////////////////////////////////////
    fun init(context: Context){
        weakContext = WeakReference(context)
    }
    fun initDictionary() {
        REMOTE_FILE_PATH = AppConfig.getStringByPath("localization") ?: ""

        val context = weakContext?.get() ?: return

        readDefaultFile(context)

        getFileFromServer(context)
    }

    ///////////////////////////////////////////////////////////////////////////
    // default localization file
    ///////////////////////////////////////////////////////////////////////////
    private fun readDefaultFile(context: Context) {
        val inputStream = context.assets.open(DEFAULT_FILE_NAME)
        mDictionary = readFile(inputStream.bufferedReader())
    }

    internal fun readFile(bufferedReader: BufferedReader): HashMap<String, String> {
        val dic = HashMap<String, String>()
        var line = ""
        bufferedReader.useLines { lines ->
            lines.forEach {
                line = it
                // Expects lines like "title" = "Hello"; and strips the first and last character of
                // the key and the last two of the value, giving key title and value Hello. Lines
                // without exactly one " = " separator, such as comments, blank lines or values
                // containing it, are skipped; a repeated key keeps its last value.
                val keyValue = line.split(" = ")
                if (keyValue.count() == 2) {
                    val key = keyValue[0].substring(1, keyValue[0].length - 1)
                    val value = keyValue[1].substring(1, keyValue[1].length - 2)
                    dic[key] = value
                }
            }
        }
        return dic
    }

    ///////////////////////////////////////////////////////////////////////////
    // remote localization file
    ///////////////////////////////////////////////////////////////////////////
    private fun getFileFromServer(context: Context) {
        val externalStorageDirectory = File(context.filesDir.absolutePath + File.separator + "Localization")
        externalStorageDirectory.mkdirs()
        val fileName = externalStorageDirectory.absolutePath + File.separator + "localization.zip"
        // The merge happens only in this callback, after the download completes; until then, or if
        // it fails, the map holds just the defaults.
        NetworkManager.downloadByteFile(REMOTE_FILE_PATH) { isSuccess: Boolean, byteArray: ByteArray? ->

            if (isSuccess) {
                val file = File(fileName)
                file.createNewFile()

                try {
                    val fos = FileOutputStream(fileName)
                    fos.write(byteArray)
                    fos.close()
                    // A write or unzip exception is only logged; the existence check below still
                    // merges any table already unpacked in the folder.
                    file.unzip(externalStorageDirectory)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val remoteFile = File(externalStorageDirectory, REMOTE_TRANSLATION_FILE_PATH)
                Log.v(TAG, "remote file exist: ${remoteFile.exists()}")

                if (remoteFile.exists()) {
                    val remoteTranslateFile = BufferedReader(FileReader(remoteFile))
                    val remoteDic = readFile(remoteTranslateFile)
                    Log.v(TAG, "remote file linesCount: ${remoteDic.size}\ndefault file linesCount: ${mDictionary.size}")

                    replaceOrAddValues(mDictionary, remoteDic)
                }
            }
        }
    }

    internal fun replaceOrAddValues(originalDictionary: HashMap<String, String>, newDictionary: HashMap<String, String>) {
        // Every entry of newDictionary ends up in originalDictionary: shared keys take the new
        // value, new keys are added, and keys only in the original stay.
        for ((key, value) in newDictionary) {
            if (originalDictionary.containsKey(key)) {
                // Key exists, replace the value
                originalDictionary[key] = value
            } else {
                // Key doesn't exist, add a new key-value pair
                originalDictionary[key] = value
            }
        }
    }
}
