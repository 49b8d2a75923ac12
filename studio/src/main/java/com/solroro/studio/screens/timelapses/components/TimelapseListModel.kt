/*
 * Pairs a timelapse's domain data with its video file's Uri, which may be null.
 */
package com.solroro.studio.screens.timelapses.components

import android.net.Uri
import com.solroro.studio.models.domain.TimelapseDomainModel

class TimelapseListModel(
    val timelapseInfo: TimelapseDomainModel,
    val videoFile: Uri?
)
