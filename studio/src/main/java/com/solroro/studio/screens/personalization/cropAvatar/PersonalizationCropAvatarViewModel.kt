/*
 * Forwards a cropped avatar image to the personalization flow service, which Koin injects lazily
 * on first use.
 */
package com.solroro.studio.screens.personalization.cropAvatar

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.solroro.studio.services.PersonalizationFlowSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PersonalizationCropAvatarViewModel : ViewModel(), KoinComponent {
    private val personalizationFlowSvc: PersonalizationFlowSvc by inject()

    /**
     * Receives the cropped image's Uri and records it as the selected avatar.
     */
    fun onCropResult(url: Uri) {
        personalizationFlowSvc.updateSelectedAvatar(url)
    }
}
