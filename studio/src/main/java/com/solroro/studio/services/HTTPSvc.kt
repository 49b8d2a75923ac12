/*
 * Downloads for the app config, the localization zip, the avatars list and shared files.
 *
 * The app config file is encoded, and its decoder is not part of this source. decode() below is a
 * stand-in: it decodes nothing and hands the text on as it came, so the config host must serve the
 * config as plain JSON.
 */
package com.solroro.studio.services

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

class HTTPSvc(val context: Context) {
    private val client = OkHttpClient()

    @PublishedApi
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    suspend inline fun <reified T> downloadAndDecode(uri: Uri): T =
        json.decodeFromString<T>(decode(downloadEncodedFile(uri)))

    suspend fun downloadEncodedFile(uri: Uri): String = String(download(uri.toString()))

    suspend inline fun <reified T> downloadAndDecodeJson(uri: Uri): T =
        json.decodeFromString<T>(String(downloadJsonByteArray(uri)))

    suspend fun downloadJsonByteArray(uri: Uri): ByteArray = download(uri.toString())

    /**
     * Saves the download in the cache folder under fileName, replacing an earlier file of that name.
     */
    suspend fun downloadFile(url: HttpUrl, mimeType: String, fileName: String): File {
        val bytes = download(url.toString(), mimeType)
        return withContext(Dispatchers.IO) {
            File(context.cacheDir, fileName).apply { writeBytes(bytes) }
        }
    }

    // Stand-in for the hidden config decoder: the text is returned unchanged.
    fun decode(text: String): String = text

    private suspend fun download(url: String, mimeType: String? = null): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).apply { mimeType?.let { header("Accept", it) } }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body!!.bytes()
        }
    }
}
