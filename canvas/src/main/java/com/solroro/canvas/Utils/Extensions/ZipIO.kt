/*
 * Pairs a zip entry with the file it extracts to (File.unzip).
 */
package com.solroro.canvas.Utils.Extensions

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO(val entry: ZipEntry, val output: File)
