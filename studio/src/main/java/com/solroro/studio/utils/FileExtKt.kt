/*
 * Adds a file-Uri accessor and extraction of a zip archive. unzip maps each entry to a ZipIO
 * target under the root folder, drops targets whose canonical path lies outside that folder,
 * creates parent folders, then copies only non-directory entries.
 */
package com.solroro.studio.utils

import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import kotlin.io.copyTo
import kotlin.io.nameWithoutExtension
import kotlin.io.use

val File.uri: Uri
    get() = Uri.fromFile(this)

fun File.unzip(unzipLocationRoot: File? = null) {
    // Defaults to a folder beside the archive named after it, e.g. /data/a.zip extracts into
    // /data/a.
    val rootFolder = unzipLocationRoot
        ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)

    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }

    ZipFile(this).use { zip ->
        val rootPath = rootFolder.canonicalPath + File.separator
        zip.entries().asSequence()
            .map {
                ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
            }
            // skip entries that would end up outside the target folder
            .filter { it.output.canonicalPath.startsWith(rootPath) }
            .onEach {
                (it.output.parentFile)?.run {
                    if (!exists()) {
                        mkdirs()
                    }
                }
            }
            .filter { !it.entry.isDirectory }
            .forEach { (entry, output) ->
                zip.getInputStream(entry).use { input ->
                    output.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
    }
}
