/*
 * Picks the subscribe screen's background image once, at construction. It advances through the
 * image list from SubscribeFlowSvc, saves the new index through LocalDataSvc so the next screen
 * shows the following image, and falls back to a bundled asset.
 */
package com.solroro.studio.screens.subscribe.components

import android.net.Uri
import androidx.core.net.toUri
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.SubscribeFlowSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SubscribeScreenBgImageState: KoinComponent {
    val appConfigSvc: AppConfigSvc by inject()
    val subscribeFlowSvc: SubscribeFlowSvc by inject()
    val localDataSvc: LocalDataSvc by inject()

    private val fallbackImageUri =
        "file:///android_asset/subscribe_screen_default_bg.jpg".toUri()
    val imageUrl: Uri

    init {
        // Advance to the next background image each time and remember the choice
        var idx = localDataSvc.getInt(LocalDataKey.LastSubscribeScreenBgIndex)
        val list = subscribeFlowSvc.getBackgroundImages()
        if (list != null && list.isNotEmpty()) {
            // With 3 images, a stored 2 gives 0 and a stored 0 gives 1; a stored index at or past
            // the list size restarts at 0. A null or empty list keeps the stored index unchanged.
            idx = if (idx < list.size) ((idx + 1) % list.size) else 0
        }
        localDataSvc.saveInt(LocalDataKey.LastSubscribeScreenBgIndex, idx)
        // Uses the bundled asset when the list is null or has no entry at idx, as with an empty
        // list.
        imageUrl = list?.getOrNull(idx) ?: fallbackImageUri
    }
}
