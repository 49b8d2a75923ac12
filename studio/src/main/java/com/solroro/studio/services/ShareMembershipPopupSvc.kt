/*
 * Decides whether the share membership popup may appear. Once ShareMembershipPopupShowed is stored
 * it never does; otherwise it shows after two experience pages, after both MyStudio and an
 * experience start, or on any launch after the first. The counters live only in memory.
 */
package com.solroro.studio.services

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShareMembershipPopupSvc: KoinComponent {


    private val localDataSvc: LocalDataSvc by inject()

    var isFirstStart = false

    var experiencesOpenedCount = 0
    var myStudioStated = false
    var experienceStarted = false

    // Runs at start, before the launch is recorded as AppLaunchedBefore.
    fun init() {
        isFirstStart = !localDataSvc.getBoolean(LocalDataKey.AppLaunchedBefore)
    }

    fun shouldShowPopup() : Boolean {

        if( localDataSvc.getBoolean( LocalDataKey.ShareMembershipPopupShowed, false ) )
            return false

        if( experiencesOpenedCount >= 2 )
            return true

        if( myStudioStated && experienceStarted )
            return true

        if( !isFirstStart )
            return true

        return false
    }

    fun experiencePageOpened() {
        // Capped at 2, the threshold shouldShowPopup checks.
        if( experiencesOpenedCount < 2 )
            experiencesOpenedCount += 1
    }
}
