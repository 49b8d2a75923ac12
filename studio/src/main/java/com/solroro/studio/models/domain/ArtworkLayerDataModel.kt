/*
 * Serializable layer record holding a name, a Uri written through UriSerializer, and a mutable
 * background colour stored as an Int, white by default.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.solroro.studio.utils.compose.toInt
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable

@Serializable
class ArtworkLayerDataModel(
    val name: String,
    @Serializable(UriSerializer::class)
    val url: Uri,
    var backgroundColor: Int = Color.White.toInt()
)
