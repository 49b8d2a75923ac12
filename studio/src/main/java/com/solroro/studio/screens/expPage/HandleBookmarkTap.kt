/*
 * Flips the model's bookmark flag first, then asks the bookmarks service to add or remove the
 * bookmark. On success, it shows a confirmation snackbar and copies the new flag into the cached
 * experience. On failure, it shows an error snackbar and restores the flag. On both paths, it then
 * clears bookmarkRequestInProgress.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.screens.expPage.model.ExpPageModel
import com.solroro.studio.utils.getLocalized

internal suspend fun ExpPageViewModel.handleBookmarkTap(model: ExpPageModel) {
    model.isBookmarked = !model.isBookmarked
    val success =
        if (!model.isBookmarked) {
            bookmarksDataSvc.removeBookmark(expId.rawValue, experience.name, "ExpPage")
        } else {
            bookmarksDataSvc.addBookmark(expId.rawValue, experience.name, "ExpPage")
        }

    if (success) {
        if (model.isBookmarked) {
            bookmarksDataSvc.onBookmarkAdded()
        }
        snackBarSvc.showSnackBar(
            text = getLocalized(if (model.isBookmarked) "BookmarksAddedSuccessfully" else "BookmarksRemovedSuccessfully"),
            position = SnackbarPosition.Low,
        )
        experience.isBookmarked = model.isBookmarked
        experienceDataSvc.updateCachedExperience(experience)
    } else {
        snackBarSvc.showSnackBar(
            text = getLocalized(if (model.isBookmarked) "BookmarksAddError" else "BookmarksRemoveError"),
            position = SnackbarPosition.Low,
        )
        // The error text above was picked before this revert, so it names the action that was
        // attempted.
        model.isBookmarked = !model.isBookmarked
    }
    bookmarkRequestInProgress = false
}
