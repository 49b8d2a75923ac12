/*
 * Runs ExoPlayer downloads in a service that uses the application's shared DownloadManager and no
 * foreground notification.
 */
package com.solroro.canvas.Utils.Networking

import android.app.Notification
import com.solroro.canvas.SolroroApp
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler

/**
 * A service for downloading media.
 */
class VideoDownloadService : DownloadService(
    FOREGROUND_NOTIFICATION_ID_NONE,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
) {

    /**
     * The running Application must be SolroroApp; every start of the service uses that one
     * manager.
     */
    override fun getDownloadManager(): DownloadManager {
        return (application as SolroroApp).getDownloadManager()
    }

    /**
     * With no Scheduler, nothing restarts downloads while the service is stopped.
     */
    override fun getScheduler(): Scheduler? {
        return null
    }

    /**
     * An empty Notification is returned because the notification id passed to the superclass is
     * the none value.
     */
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        return Notification()
    }
}
