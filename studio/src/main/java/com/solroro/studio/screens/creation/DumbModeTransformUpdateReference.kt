/*
 * Exposes CreationViewModel.onDumbModeTransformUpdate as a function value; each call passes the
 * transformation straight to the view model, even when it is null.
 */
package com.solroro.studio.screens.creation

import com.solroro.studio.models.server.ProjectServerModel

internal class DumbModeTransformUpdateReference(
    private val receiver: CreationViewModel,
) : (ProjectServerModel.ImageTransformation?) -> Unit {
    override fun invoke(transformation: ProjectServerModel.ImageTransformation?) {
        receiver.onDumbModeTransformUpdate(transformation)
    }
}
