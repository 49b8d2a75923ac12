/*
 * Holds the Space author's avatar URI, name and instructor flag as Compose state, so readers
 * recompose when values change.
 */
package com.solroro.studio.components.space.spaceAuthor

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Space 작성자 UI 상태 */
class SpaceAuthorState {
    var imageUrl: Uri? by mutableStateOf(null)
    var authorName: String? by mutableStateOf(null)
    var isInstructor: Boolean by mutableStateOf(false)
}
