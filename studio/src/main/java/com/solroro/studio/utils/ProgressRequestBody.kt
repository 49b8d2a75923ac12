/*
 * Uploads a file as an OkHttp request body, streams it in 2048-byte chunks and reports the percent
 * written to an optional ImageUploadCallback.
 */
package com.solroro.studio.utils

import android.os.Handler
import android.os.Looper
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import kotlin.io.use

/**
 * to output request
 */
class ProgressRequestBody(
    file: File,
    private val contentType: String,
    listener: ImageUploadCallback?
) : RequestBody() {
    private val mFile: File = file
    private val mListener: ImageUploadCallback? = listener

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun contentLength(): Long {
        return mFile.length()
    }

    override fun writeTo(sink: BufferedSink) {
        val len = mFile.length()
        var bufferLen: Int
        var outCount: Long = 0
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        mFile.inputStream().use { inStream ->
            val handler = Handler(Looper.getMainLooper())
            while (inStream.read(buffer).also { bufferLen = it } != -1) {
                outCount += bufferLen.toLong()
                sink.write(buffer, 0, bufferLen)
                handler.post {
                    // The percent is computed in Long, so 100 times the byte count cannot
                    // overflow; e.g. a 5000-byte file reports 40, 81, then 100.
                    mListener?.onProgressUpdate((100 * outCount / len).toInt())
                }
            }
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 2048
    }

}
