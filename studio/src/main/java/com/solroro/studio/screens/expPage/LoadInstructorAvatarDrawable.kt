/*
 * Loads the instructor avatar from the model's URL through the view model's bitmap service,
 * returning null when any Exception is thrown.
 */
package com.solroro.studio.screens.expPage

import android.graphics.drawable.Drawable
import com.solroro.studio.screens.expPage.model.ExpPageModel

internal suspend fun loadInstructorAvatarDrawable(
    viewModel: ExpPageViewModel,
    model: ExpPageModel,
): Drawable? = try { viewModel.bitmapSvc.loadCoilCacheableDrawable(model.instructorAvatarUrl) } catch (e: Exception) { null }
