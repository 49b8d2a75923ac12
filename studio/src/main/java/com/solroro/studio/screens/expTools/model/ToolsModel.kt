/*
 * Bundles the tool list, paper backgrounds and title into one read-only value; the class adds no
 * behavior.
 */
package com.solroro.studio.screens.expTools.model

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.PaperBackground

class ToolsModel(
    val tools : List<ExperienceDomainModel.Tool>,
    val paperBackgrounds : List<PaperBackground>,
    val toolsTitle : String
) {

}
