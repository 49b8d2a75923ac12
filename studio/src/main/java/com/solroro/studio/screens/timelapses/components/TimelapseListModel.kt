package com.solroro.studio.screens.timelapses.components

import android.net.Uri
import com.solroro.studio.models.domain.TimelapseDomainModel

class TimelapseListModel(
    private val timelapseInfo: TimelapseDomainModel,
    private val videoFile: Uri?
) {
    fun getTimelapseInfo() = timelapseInfo
    fun getVideoFile() = videoFile
}
