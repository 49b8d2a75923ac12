package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.server.GalleryImageServerModel
import com.solroro.studio.utils.toNullableUri

/**
 * 작업물 갤러리 이미지 모델
 * */

class GalleryImageDomainModel(serverModel: GalleryImageServerModel) {

    /**
     * 이미지 고유 id
     * */
    val id = serverModel.id

    /**
     * 이미지 파일명
     * */
    val name: String

    /**
     * 전체 작업물 이미지 파일
     * */
    val artwork: Uri?

    /**
     * 작업물의 낱개 레이어 리스트
     * */
    val layers: List<ArtworkLayerDataModel>

    init {
        name = serverModel.name
        // The artwork is left null when the server gives none or the value yields no Uri.
        artwork = serverModel.artwork?.toNullableUri()
        // Layers keep the server count and order; a missing url becomes Uri.EMPTY instead of being
        // dropped.
        layers = serverModel.layers.map { layer ->
            ArtworkLayerDataModel(name = layer.name, url = layer.url?.toNullableUri() ?: Uri.EMPTY)
        }
    }
}
