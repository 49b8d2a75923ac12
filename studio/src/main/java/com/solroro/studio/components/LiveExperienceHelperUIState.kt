/*
 * Scales AppConfigSvc's liveExperiencePastTreshold by 1000 at construction, so Koin must already
 * provide AppConfigSvc.
 */
package com.solroro.studio.components

import com.solroro.studio.services.AppConfigSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LiveExperienceHelperUIState : KoinComponent {
    val appConfigSvc: AppConfigSvc by inject()
    val finishedTreshold = appConfigSvc.liveExperiencePastTreshold * 1000
}
