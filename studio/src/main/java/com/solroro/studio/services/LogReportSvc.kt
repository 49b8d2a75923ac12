/*
 * Writes each line to Android's verbose log under a fixed tag, joining the caller's tag and text
 * into one message; the share service is obtained through Koin injection.
 */
package com.solroro.studio.services

import android.content.Context
import android.util.Log
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LogReportSvc(val context: Context) : KoinComponent {
    private val shareIntentSvc: ShareIntentSvc by inject()

    private var logFile: File? = null
    val fileName = "log.txt"
    private var logsEnabled = false

    fun addLogLine(tag: String, line: String) {
        Log.v("LogReportSvc", "tag:$tag\n$line")
    }

    fun shareLogFile() {
    }
}
