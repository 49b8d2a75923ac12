/*
 * Reads a raw resource as text and ends every line, including the last, with CR LF, so "a\nb"
 * becomes "a\r\nb\r\n".
 */
package com.solroro.studio.utils

import android.content.Context
import android.content.res.Resources
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.io.use

class FileUtils(val context: Context) {
    fun readTextFromResource(resourceId: Int): String {
        val body = StringBuilder()
        try {
            val inputStream: InputStream = context.resources.openRawResource(resourceId)
            // Closing the reader also closes the resource stream.
            BufferedReader(InputStreamReader(inputStream)).use { bufferedReader ->
                var nextLine: String?

                while (true) {
                    nextLine = bufferedReader.readLine()
                    if (nextLine == null) {
                        break
                    }
                    body.append(nextLine)
                    body.append('\r')
                    body.append('\n')
                }
            }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        } catch (nfException: Resources.NotFoundException) {
            nfException.printStackTrace()
        }
        // After an IOException or a missing resource, this returns the text read so far, which may
        // be empty, and neither error reaches the caller.
        return body.toString()
    }
}
