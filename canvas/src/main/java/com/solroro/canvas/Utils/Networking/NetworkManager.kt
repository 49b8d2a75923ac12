/*
 * Plain file downloads over OkHttp (the remote config, localization zip, files to share) and the
 * bookkeeping of ExoPlayer video downloads: which media URIs already have a download request and
 * which downloads the DownloadManager knows. Download callbacks run on the main thread.
 */
package com.solroro.canvas.Utils.Networking

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

object NetworkManager {

	const val NETWORK_ERROR = "NETWORK_ERROR"

	private val client = OkHttpClient()
	private val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * Keyed by media URI. Entries come only from addDownloadRequest and leave when the
	 * DownloadManager reports that URI's download removed. Each map is guarded by its own lock.
	 */
	private val downloadRequests = HashMap<Uri, DownloadRequest>()
	private val downloads = HashMap<Uri, Download>()

	/**
	 * Reads every download in the manager's index into downloads, replacing any entry with the
	 * same URI. An IOException stops the read but keeps the entries already stored.
	 */
	fun loadDownloads(downloadManager: DownloadManager) {
		try {
			downloadManager.downloadIndex.getDownloads().use { cursor ->
				while (cursor.moveToNext()) {
					val download = cursor.download
					synchronized(downloads) { downloads[download.request.uri] = download }
				}
			}
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	class DownloadManagerListener : DownloadManager.Listener {
		override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
			// Keeps only the latest state per URI, so isDownloadStarted sees a failure as soon as
			// it is reported.
			synchronized(downloads) { downloads[download.request.uri] = download }
		}

		override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
			// Both maps lose the URI, so getDownloadRequest returns null for it afterwards and a
			// new request can be added.
			synchronized(downloads) { downloads.remove(download.request.uri) }
			synchronized(downloadRequests) { downloadRequests.remove(download.request.uri) }
		}
	}

	fun getDownloadRequest(uri: Uri): DownloadRequest? = synchronized(downloadRequests) { downloadRequests[uri] }

	fun addDownloadRequest(uri: Uri, request: DownloadRequest) {
		synchronized(downloadRequests) { downloadRequests[uri] = request }
	}

	/**
	 * True when the manager knows a download of this URI that has not failed.
	 */
	fun isDownloadStarted(uri: Uri): Boolean = synchronized(downloads) {
		// A URI the manager never reported gives false; queued, downloading or completed downloads
		// give true.
		downloads[uri]?.let { it.state != Download.STATE_FAILED } ?: false
	}

	fun downloadByteFile(url: String, callback: (Boolean, ByteArray?) -> Unit) {
		get(url, { bytes -> callback(true, bytes) }, { callback(false, null) })
	}

	fun downloadFileAsync(url: String, path: String, callback: (Boolean) -> Unit) {
		get(url, { bytes ->
			try {
				File(path).writeBytes(bytes)
				callback(true)
			} catch (e: IOException) {
				// Removes a partly written file so a failed write leaves no truncated copy at the
				// path.
				File(path).delete()
				callback(false)
			}
		}, { callback(false) })
	}

	private fun get(url: String, onBytes: (ByteArray) -> Unit, onError: () -> Unit) {
		val request = try {
			Request.Builder().url(url).build()
		} catch (e: IllegalArgumentException) {
			// A malformed URL fails here instead of in enqueue. Posting keeps onError on the main
			// thread, never run synchronously in the caller.
			mainHandler.post { onError() }
			return
		}
		client.newCall(request).enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				mainHandler.post { onError() }
			}

			override fun onResponse(call: Call, response: Response) {
				// The body is read on OkHttp's thread and the response is closed. A non-2xx
				// status, a null body or a read error all yield null and so onError.
				val bytes = try { response.use { if (it.isSuccessful) it.body?.bytes() else null } } catch (e: IOException) { null }
				mainHandler.post { if (bytes != null) onBytes(bytes) else onError() }
			}
		})
	}
}
