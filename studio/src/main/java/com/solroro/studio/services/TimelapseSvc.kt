/*
 * Keeps timelapse recordings in a "timelapse" folder under the app's files directory, with one
 * subfolder per session id that holds a data.json config, a thumbnail and video files. During a
 * session, saveVideo copies each recorded clip into that subfolder on a background thread and adds
 * its URI and duration to in-memory session state. mergeRecordedTimelapses then writes the config,
 * merges the clips into a single video, deletes the clips and stores the merged video's URI.
 * showWatchTimelapseButton uses that URI and the session id to offer a preview with open and
 * delete actions. init prunes saved data by model version.
 */
package com.solroro.studio.services

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.core.net.toFile
import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.rateApp.PopupButtonModel
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.TimelapseDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.uri
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.Arrays
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Uses context only for filesDir. All collaborators are Koin injections that resolve lazily on
 * first use.
 */
class TimelapseSvc(val context: Context) : KoinComponent {
    private val bitmapSvc: BitmapSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val timelapseDialogBoxSvc: TimelapseDialogBoxSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val logReportSvc: LogReportSvc by inject()
    private val videoFinalFrameSvc: VideoFinalFrameSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val popupSvc: PopupSvc by inject()

    /**
     * Relative layout: filesDir/timelapse/<id>/ holds data.json, thumbnail.jpg, the per-clip files
     * and the merged or derived videos.
     */
    private val rootTimelapseDir = "timelapse"
    private val videoFileName = "raw_timelapse.mp4"
    private val finalFrameFileName = "timelapse_final_frame.mp4"
    private val fullVideoFileName = "Solroro timelapse.mp4"
    private val timelapseDataFilename = "data.json"
    private val thumbnailFileName = "thumbnail.jpg"
    /**
     * Written into every config this class creates, and compared against saved configs by
     * removeInvalidSavedVideos.
     */
    private val currentTimelapseDataModelVersion = 2

    /**
     * Sum of clip durations in milliseconds, taken from media metadata in saveVideo and stored in
     * the config when merging.
     */
    private var recordedTimelapsesLength = 0L
    private var recordedTimelapseId: TimelapseId? by mutableStateOf(null)
    private var finalTimelapseUri: Uri? by mutableStateOf(null)
    /**
     * Clip URIs in the order saveVideo finished copying them, which is the order passed to the
     * merge.
     */
    private val recordedTimelapsesUri = mutableListOf<Uri>()

    private val showNewTimelapseDot = mutableStateOf(false)
    fun getShowNewTimelapseDotOnHomePage() = showNewTimelapseDot.value
    fun setShowNewTimelapseDotOnHomePage(show: Boolean) { showNewTimelapseDot.value = show }
    /**
     * Checked only when posting the merge callback. mergeRecordedTimelapses resets it to false, so
     * only a cancel set after that call suppresses the callback.
     */
    var videoMergeCancelled = false

    /**
     * Ignoring unknown keys lets configs that carry extra fields still decode instead of being
     * skipped.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    val timelapseRecorded
        get() = recordedTimelapsesUri.size > 0

    fun init() {
        // The -1 default means no version has been stored. In that case the whole timelapse folder
        // is deleted rather than filtered per entry.
        val currentModelVersion = localDataSvc.getInt(LocalDataKey.TimelapseDataModelVersion, -1)
        
        if (currentModelVersion == -1) {
            removeAllTimelapses()
        } else {
            removeInvalidSavedVideos()
        }

        // Stored after cleanup, so later launches take the per-version pruning branch.
        localDataSvc.saveInt(LocalDataKey.TimelapseDataModelVersion, currentTimelapseDataModelVersion)
    }

    /**
     * Clears only in-memory state. Clip files stay on disk and finalTimelapseUri is kept.
     */
    fun resetSessionInfo() {
        recordedTimelapsesLength = 0
        recordedTimelapseId = null
        recordedTimelapsesUri.clear()
        Log.v("timelapseSVC_TAG", "clear arrays!!!")
    }

    fun showWatchTimelapseButton() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_creation.timelapse_popup_show())
        // The analytics event is logged even when no merged video exists yet and nothing is shown.
        val tlUri = finalTimelapseUri ?: return
        timelapseDialogBoxSvc.showTimelapsePreviewDialogBox(tlUri,
            openAction = {
                navigationSvc.navigate(ScreenRoute.TimelapsePreviewScreen.createDestination(recordedTimelapseId))
            },
            deleteAction = {
                showDeleteDialogBox()
            },
            onHide = {
                if (!localDataSvc.getBoolean(LocalDataKey.TimelapsePopupShowed, false)) {
                    // Saved before the popup is shown, so the reminder appears on the first hide
                    // of the preview only.
                    localDataSvc.saveBoolean(LocalDataKey.TimelapsePopupShowed, true)
                    popupSvc.show(
                        title = "TimelapsesReminderPopupTitle".localized,
                        body = "TimelapsesReminderPopupDescription".localized(),
                        buttons = listOf(
                            PopupButtonModel(text = "DialogBoxGotIt".localized,
                                color = AppColor.accent1,
                                buttonWidth = 122.dp,
                                autoClose = true, action = {})
                        ),
                        background = R.drawable.timelapse_popup
                    )
                }
            }
        )
    }

    private fun showDeleteDialogBox() {
        // Hides the preview so that only the confirmation box is visible.
        timelapseDialogBoxSvc.uiState.hide()
        // Set by the Remove action. If the box hides without removal (Cancel or dismiss), the
        // preview is shown again.
        var removed = false
        dialogBoxSvc.showRegularDialogBox(
            "TimelapsesDeleteTimelapseTitle".localized(),
            "TimelapsesDeleteTimelapseDescription".localized(),
            listOf(
                DialogBoxButtonModel("DialogBoxCancel".localized),
                DialogBoxButtonModel("DialogBoxRemove".localized, DialogBoxButtonColor.Negative, { recordedTimelapseId?.let { removeVideo(it) }; removed = true })
            ),
            onHide = {
                if (!removed) showWatchTimelapseButton()
            }
        )
    }

    fun hideTimelapseDialogBox() {
        timelapseDialogBoxSvc.uiState.hide(true)
    }

    fun getTimelapseConfig(timelapseId: TimelapseId): TimelapseDomainModel? {
        // Returns null when the config is missing, unreadable or fails to decode. The error is
        // reported to Crashlytics.
        val configFile = File(getTimelapseDir(timelapseId), timelapseDataFilename)
        try {
            val json = configFile.readText()
            return this.json.decodeFromString(TimelapseDomainModel.serializer(), json)
        } catch (error: Exception) {
            FirebaseCrashlytics.getInstance().recordException(error)
            error.printStackTrace()
        }
        return null
    }

    fun getTimelapseVideoFiles(timelapseId: TimelapseId): TimelapseVideoFiles {
        return TimelapseVideoFiles(
            File(getTimelapseDir(timelapseId), videoFileName),
            File(getTimelapseDir(timelapseId), finalFrameFileName),
            File(getTimelapseDir(timelapseId), fullVideoFileName)
        )
    }

    /**
     * Prefers the most processed file. If both timelapse_final_frame.mp4 and raw_timelapse.mp4
     * exist but "Solroro timelapse.mp4" does not, the final-frame file is returned.
     */
    fun getTimelapseExistingFile(timelapseId: TimelapseId): File? {
        val timelapseFiles = getTimelapseVideoFiles(timelapseId)
        return when {
            timelapseFiles.full.exists()        -> timelapseFiles.full
            timelapseFiles.finalFrame.exists()  -> timelapseFiles.finalFrame
            timelapseFiles.source.exists()      -> timelapseFiles.source
            else -> null
        }
    }

    fun getSavedVideos(): List<TimelapseDomainModel> {
        val timelapses = mutableListOf<TimelapseDomainModel>()
        // Folders are read newest-modified first. A folder whose data.json fails to read or decode
        // is reported and left out of the result.
        val rootDir = File(context.filesDir.absolutePath + "/" + rootTimelapseDir + "/")
        getAllSortedSubDirs(rootDir)?.forEach {
            val configFile = File(it, timelapseDataFilename)
            try {
                val json = configFile.readText()
                timelapses.add(this.json.decodeFromString(TimelapseDomainModel.serializer(), json))
            } catch (error: Exception) {
                FirebaseCrashlytics.getInstance().recordException(error)
                error.printStackTrace()
            }
        }
        return timelapses
    }

    fun removeAllTimelapses() {
        val rootDir = File(context.filesDir.absolutePath + "/" + rootTimelapseDir + "/")
        if (rootDir.exists()) {
            rootDir.deleteRecursively()
        }
    }

    fun removeVideo(item: TimelapseDomainModel) {
        removeVideo(item.id)
    }

    /**
     * Deletes the session folder with its config, thumbnail and videos. A missing folder is a
     * no-op.
     */
    fun removeVideo(id: TimelapseId) {
        val re = getTimelapseDir(id)
        if (re.exists()) {
            re.deleteRecursively()
        }
    }

    /**
     * Overwrites data.json. createNewFile does nothing if the file exists, and it throws if the
     * folder is missing; that error is caught and reported.
     */
    fun updateTimelapseInfo(timelapse: TimelapseDomainModel) {
        try {
            val dir = getTimelapseDir(timelapse.id)
            val configFile = File(dir, timelapseDataFilename)
            configFile.createNewFile()
            val encodedjson = json.encodeToString(TimelapseDomainModel.serializer(), timelapse)
            configFile.writeText(encodedjson)
            return
        } catch (error: Exception) {
            FirebaseCrashlytics.getInstance().recordException(error)
            error.printStackTrace()
        }
    }

    /**
     * Deletes each clip file before clearing the URI list, since the list is the only record of
     * the clip paths.
     */
    fun clearSessionRecordedVideos() {
        recordedTimelapsesUri.forEach { it.toFile().delete() }

        resetSessionInfo()
    }

    fun mergeRecordedTimelapses(
        sessionId: String,
        thumbnailUrl: Uri,
        experienceName: String,
        experienceId: String,
        spaceId: String?,
        callback: () -> Unit
    ) {
        // Reset here so that a cancel from an earlier merge does not block this merge's callback.
        videoMergeCancelled = false
        val timelapseId = TimelapseId(sessionId)
        val sessionPath = "$rootTimelapseDir/$sessionId/"
        // The remaining work runs only after the thumbnail download reports back, and then on a
        // new thread because it does file I/O and video merging.
        bitmapSvc.downloadBitmapToFile(thumbnailUrl, sessionPath, thumbnailFileName, callback = {
            Thread {
                try {
                    logReportSvc.addLogLine("TimelapseSvc", "thumbnail downloaded, thumbnailFile==null:${it==null}")
                    val dir = getTimelapseDir(timelapseId)
                    // Creates the session folder before writing data.json, because createNewFile
                    // throws if the parent folder is missing.
                    dir.mkdirs()
                    // The thumbnail file given to onProcess may be null; the expected thumbnail
                    // path in the timelapse directory is then recorded instead.
                    val dataFile = TimelapseDomainModel(
                        currentTimelapseDataModelVersion,
                        experienceName,
                        System.currentTimeMillis(),
                        recordedTimelapsesLength,
                        ExperienceId(experienceId),
                        Uri.fromFile(it ?: File(dir, thumbnailFileName)),
                        timelapseId,
                        spaceId?.let { SpaceId(it) },
                        true
                    )
                    // The config is written before merging. If writing it fails, no merge happens
                    // and the clips are kept.
                    val configResult = runCatching {
                        val configFile = File(dir, timelapseDataFilename)
                        configFile.createNewFile()
                        val encodedJson = json.encodeToString(TimelapseDomainModel.serializer(), dataFile)
                        configFile.writeText(encodedJson)
                    }
                    configResult.exceptionOrNull()?.let { FirebaseCrashlytics.getInstance().recordException(it) }

                    if (configResult.isSuccess) {
                        val finalVideoFile = File(dir, videoFileName)
                        // Clips are merged in list order into raw_timelapse.mp4. finalTimelapseUri
                        // is set after this call returns.
                        videoFinalFrameSvc.mergeVideos(recordedTimelapsesUri.toTypedArray(), finalVideoFile)

                        finalTimelapseUri = finalVideoFile.uri
                        // Deletes the clip files but leaves their URIs in the list, so
                        // timelapseRecorded stays true and the size logged below still counts
                        // them.
                        recordedTimelapsesUri.forEach { it.toFile().delete() }

                        logReportSvc.addLogLine("TimelapseSvc", "Configuration created")

                        Log.v("timelapseSVC_TAG", "showWatchTimelapseButton recordedTimelapsesUri size: ${recordedTimelapsesUri.size}")

                        setShowNewTimelapseDotOnHomePage(true)
                    } else {
                        logReportSvc.addLogLine("TimelapseSvc", "Configuration creation failed!!!")
                    }
                } catch (error: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(error)
                    error.printStackTrace()
                }

                // The callback is posted to the main thread whether the merge succeeded, failed or
                // threw, and is skipped only if videoMergeCancelled is true at that point.
                Handler(Looper.getMainLooper()).post {
                    if (!videoMergeCancelled) {
                        callback()
                    }
                }
            }.start()
        })
    }

    fun saveVideo(sessionId: String, inputFile: File, callback: () -> Unit) {
        logReportSvc.addLogLine("TimelapseSvc", "saveVideo called")
        val timelapseId = TimelapseId(sessionId)
        // Duration in milliseconds. It stays 0 when the metadata is absent or is not a number, so
        // such a clip adds nothing to the total.
        var lengthTag: Long = 0
        // The name comes from the current time in milliseconds. A clip saved at millisecond 1234
        // becomes 1234.mp4, so clips in one session get distinct names unless two are saved in the
        // same millisecond.
        val timelapseFileName: String = System.currentTimeMillis().toString() + ".mp4"
        val metadataRetriever = MediaMetadataRetriever()
        try {
            metadataRetriever.setDataSource(inputFile.absolutePath)
            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let { duration ->
                lengthTag = duration.toLongOrNull() ?: 0
            }
        } finally {
            // The retriever is released even if setDataSource throws, but that exception leaves
            // saveVideo before the copy thread starts, so the callback is not called.
            metadataRetriever.release()
        }

        Thread {
            try {
                val dir = getTimelapseDir(timelapseId)
                val recordedTimelapseFile = File(dir, timelapseFileName)
                // The URI is recorded only after the copy, so a failed copy leaves no entry
                // pointing at a missing file.
                recordedTimelapseId = timelapseId
                // Overwrites any existing file with the same name. Kotlin's copyTo creates missing
                // parent folders, so the session folder need not exist yet.
                inputFile.copyTo(recordedTimelapseFile, true)
                recordedTimelapsesUri.add(Uri.fromFile(recordedTimelapseFile))
                Log.v("timelapseSVC_TAG", "adding URI")
                Log.v("timelapseSVC_TAG", "URI: ${Uri.fromFile(recordedTimelapseFile)}")
                logReportSvc.addLogLine("TimelapseSvc", "input copied to source file")
                // The duration is added only after a successful copy, so a failed copy leaves the
                // total unchanged.
                recordedTimelapsesLength += lengthTag
                inputFile.delete()
                logReportSvc.addLogLine("TimelapseSvc", "input file deleted, we are good!")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            // Posted whether or not the copy succeeded, so the caller is always notified but
            // cannot tell success from failure.
            Handler(Looper.getMainLooper()).post {
                callback()
            }
        }.start()
    }

    /**
     * The three possible video files of one timelapse: the merged clips, the final-frame video and
     * the full video.
     */
    data class TimelapseVideoFiles(
        val source: File,
        val finalFrame: File,
        val full: File
    )

    /**
     * Builds filesDir/timelapse/<rawValue>/ without creating it.
     */
    private fun getTimelapseDir(timelapseId: TimelapseId): File {
        return File(context.filesDir.absolutePath + "/" + rootTimelapseDir + "/" + timelapseId.rawValue + "/")
    }
    /**
     * Returns null when the folder is missing or cannot be listed. Otherwise entries are sorted by
     * lastModified, largest first.
     */
    private fun getAllSortedSubDirs(parentDir: File): Array<File>? {
        val subDirs = parentDir.listFiles()
        if (subDirs != null) {
            // newest first
            Arrays.sort(subDirs) { f1: File, f2: File -> f2.lastModified().compareTo(f1.lastModified()) }
            return subDirs
        }
        return null
    }
    /**
     * Works through getSavedVideos, so folders whose config fails to decode are not examined and
     * are kept.
     */
    private fun removeInvalidSavedVideos() {
        // removing obsolete versions
        getSavedVideos().forEach { timelapseDomainModel ->
            if (timelapseDomainModel.version != currentTimelapseDataModelVersion) {
                removeVideo(timelapseDomainModel)
            }
        }
    }
}
