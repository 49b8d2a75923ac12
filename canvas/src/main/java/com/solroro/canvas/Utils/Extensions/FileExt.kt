package com.solroro.canvas.Utils.Extensions

import java.io.File
import java.util.zip.ZipFile

/**
 * Extracts a zip archive into unzipLocationRoot, or by default into a folder next to the archive
 * named after it without its extension. Each entry is paired with its output file, filtered, given
 * its parent folders, and only non-directory entries are copied.
 */
fun File.unzip(unzipLocationRoot: File? = null) {
    val rootFolder = unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }
    ZipFile(this).use { zip ->
        zip
            .entries()
            .asSequence()
            .map {
                ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
            }
            // Skip entries that would be written outside the target folder
            .filter { it.output.canonicalPath.startsWith(rootFolder.canonicalPath + File.separator) }
            .map {
                it.output.parentFile?.run {
                    if (!exists()) {
                        mkdirs()
                    }
                }
                it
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
