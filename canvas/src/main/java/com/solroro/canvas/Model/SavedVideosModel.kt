/*
 * Keeps recorded timelapses in app-internal storage under timelapse/<projectId>/<timelapseId>/,
 * where each folder holds the copied video, a thumbnail image and a Gson-serialized
 * TimelapseDataModel. saveVideo builds that folder only after getFile yields a thumbnail file,
 * either an existing local path or a download, and then reports the outcome through its callback.
 * getSavedVideos walks the two directory levels newest first and parses each data.json.
 * removeInvalidSavedVideos feeds that list to removeVideo, which also deletes a project folder
 * once it is empty. All paths come from the same string builders, so saving, listing and removal
 * agree on the layout.
 */
package com.solroro.canvas.Model

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.TimelapseDataModel
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Arrays

class SavedVideosModel(val context: Context) {
    private val ROOT_TIMELAPSE_DIR = "timelapse"
    private val VIDEO_FILE_NAME = "raw_timelapse.mp4"
    private val TIMELAPSE_DATA_FILE_NAME = "data.json"
    private val THUMBNAIL_FILE_NAME = "thumbnail.png"
    /**
     * Written into every new data.json; removeInvalidSavedVideos deletes each saved timelapse
     * whose stored version differs, so raising this number discards all earlier recordings.
     */
    private val CURRENT_TIMELAPSE_DATAMODEL_VERSION = 1

    /**
     * Deletes each listed entry whose version is not the current one; entries that fail to parse
     * never reach this list, so their folders stay on disk.
     */
    fun removeInvalidSavedVideos() {
        val savedVideos = getSavedVideos()
        for (item in savedVideos) {
            if (item.version != CURRENT_TIMELAPSE_DATAMODEL_VERSION)
                removeVideo(item)
        }
    }

    fun getTimelapseFolderUrlForProject(context: Context, projectId: String): String {
        // Ends with a slash so a timelapse id can be appended directly; files dir /data/x/files
        // and project "p1" give /data/x/files/timelapse/p1/.
        return context.getFilesDir().getAbsolutePath() + "/" + ROOT_TIMELAPSE_DIR + "/" + projectId + "/"

    }

    fun getTimelapseFolderUrlForProjectAndTimelapseId(context: Context, projectId: String, timelapseId: String): String {
        return getTimelapseFolderUrlForProject(context, projectId) + timelapseId + File.separator
    }

    fun getTimelapseVideoUrl(context: Context, projectId: String, timelapseId: String): String {
        return getTimelapseFolderUrlForProject(context, projectId) + timelapseId + File.separator + VIDEO_FILE_NAME
    }

    /**
     * Returns an empty list when the root folder is missing. A folder whose data.json is absent or
     * unparseable is skipped after its stack trace is printed, so one bad entry does not hide the
     * rest.
     */
    fun getSavedVideos(): ArrayList<TimelapseDataModel> {
        val timelapsesList = ArrayList<TimelapseDataModel>()
        val timelapseRootDirOfGivenProject = File(context.getFilesDir().getAbsolutePath() + "/" + ROOT_TIMELAPSE_DIR + "/")
        val projectsSubdirs = getAllSortedSubDirs(timelapseRootDirOfGivenProject)
        projectsSubdirs?.let {
            for (projectDir in projectsSubdirs) {
                val timelapsesSubdirs = getAllSortedSubDirs(projectDir)
                timelapsesSubdirs?.let {
                    for (timelapsesDir in timelapsesSubdirs) {
                        val timelapseDataFile = File(timelapsesDir, TIMELAPSE_DATA_FILE_NAME)
                        try {
                            val timelapseDataModel = Gson().fromJson<TimelapseDataModel>(timelapseDataFile.readText(), TimelapseDataModel::class.java)
                            timelapsesList.add(timelapseDataModel)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }
        return timelapsesList
    }

    private fun getAllSortedSubDirs(parentDir: File): Array<File>? {
        val filesArray = parentDir.listFiles() ?: return null
        // Compares file2 to file1, so the order is descending by lastModified: a folder stamped
        // 200 comes before one stamped 100.
        Arrays.sort(filesArray, java.util.Comparator { file1, file2 -> file2.lastModified().compareTo(file1.lastModified()) })
        return filesArray
    }

    fun removeVideo(item: TimelapseDataModel) {
        // Rebuilds the folder from projectId and id, which saveVideo stores as the project id and
        // the folder name.
        val timelapsePath = getTimelapseFolderUrlForProjectAndTimelapseId(context, item.projectId, item.id)
        val timelapseDir = File(timelapsePath)
        // removing the timelapse folder for this timelapse id
        if (timelapseDir.exists()) timelapseDir.deleteRecursively()

        // removing the project folder for this project id if it contains no other timelapses directories
        val projectDir = File(getTimelapseFolderUrlForProject(context, item.projectId))
        // listFiles returns null when the folder does not exist or is not a directory, and
        // File.delete removes only an empty directory.
        if (projectDir.listFiles() == null || projectDir.listFiles()?.isEmpty() == true) {
            projectDir.delete()
        }
    }

    /**
     * The current time in milliseconds serves as both the video id and the folder name. The
     * callback receives false and an empty id when no thumbnail can be obtained, and by then the
     * folder and an empty thumbnail file already exist.
     */
    fun saveVideo(inputFile: File, currentProject: Project, startRecordingTime: Long, callback: (success: Boolean, videoID: String) -> Unit) {
        val videoFileInputStream = FileInputStream(inputFile)
        val videoId = System.currentTimeMillis().toString()
        val experienceName = (currentProject.product + "Product").localized(defaultValue = currentProject.product).toString()
        var videoDuration = 0L

        // calculating and setting the video duration file to the data model
        val retriever = MediaMetadataRetriever()
        // The retriever is released even when setDataSource throws.
        try {
            retriever.setDataSource(inputFile.getAbsolutePath())
            var time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The duration stays 0 when the metadata is missing or is not a number.
            videoDuration = time?.toLongOrNull() ?: videoDuration
        } finally {
            retriever.release()
        }

        // generating and storing the timelapse folder structure for this video starting with the thumbnail
        val projectImageUrl = currentProject.image.url
        // The remaining steps run inside getFile's callback, which is invoked immediately for an
        // existing local file and otherwise whenever Utils.downloadFile delivers its result.
        getFile(projectImageUrl) { file ->
            val timelapsePath = getTimelapseFolderUrlForProjectAndTimelapseId(context, currentProject.id, videoId)
            val timelapseDir = File(timelapsePath)
            timelapseDir.mkdirs()
            val thumbnailFilePath = File(timelapseDir, THUMBNAIL_FILE_NAME)
            thumbnailFilePath.createNewFile()

            if (file == null) {
                // thumbnail file download failed
                videoFileInputStream.close()
                return@getFile callback(false, "")
            } else {
                Utils.copyFile(file, thumbnailFilePath)
            }

            val thumbnailUriString = Uri.fromFile(thumbnailFilePath).toString()

            // saving the data file containing the data model for this recorded timelapse
            // setting the timelapse model name based on the type of selected experience image
            val expName = currentProject.experience.let {
                // A personal-photo experience gets the localized "PersonalPhoto" label and a text
                // experience gets "TextDesign"; any other type falls back to the project name.
                if (it.imageType == ExperienceFeedDataModel.ExpImageType.PersonalPhoto.name) {
                    return@let "PersonalPhoto".localized()
                } else if (it.imageType == ExperienceFeedDataModel.ExpImageType.Text.name) {
                    return@let "TextDesign".localized()
                }
                return@let currentProject.name
            }.toString()
            val saveVideoModel = TimelapseDataModel(CURRENT_TIMELAPSE_DATAMODEL_VERSION, expName, experienceName, startRecordingTime, videoDuration, currentProject.id, thumbnailUriString, videoId)
            val dataFile = File(timelapseDir, TIMELAPSE_DATA_FILE_NAME)
            dataFile.createNewFile()
            val json = Gson().toJson(saveVideoModel)
            dataFile.writeText(json)

            // copying the raw video to a local directory
            val outputFile = File(timelapseDir, VIDEO_FILE_NAME)
            val outputStream = FileOutputStream(outputFile)
            if (!outputFile.exists()) outputFile.createNewFile()

            val buffer = ByteArray(8192)
            // Copies the input in 8192-byte chunks; read returns -1 at the end of the stream,
            // which ends the loop.
            var length = videoFileInputStream.read(buffer)
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = videoFileInputStream.read(buffer)
            }
            outputStream.flush()
            outputStream.close()
            videoFileInputStream.close()
            return@getFile callback(true, videoId)
        }
    }

    fun getFile(url: String, callback: (file: File?) -> Unit) {
        // Only the path component of the URL is checked as a local file. If that file exists it is
        // returned at once; otherwise the full URL is downloaded and the possibly null result is
        // passed on.
        val localFilePath: String = Uri.parse(url)?.path ?: ""
        val fileRef = File(localFilePath)
        if (fileRef.exists()) return callback.invoke(fileRef)
        else {
            Utils.downloadFile(context, url) { file ->
                callback(file)
            }
        }
    }
}
