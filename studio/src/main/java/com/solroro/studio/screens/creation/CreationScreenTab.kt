package com.solroro.studio.screens.creation

import com.solroro.studio.models.domain.ExperienceDomainModel

// 생성 화면 탭과 활성 여부, 레이아웃 가중치
data class CreationScreenTab(
    val tab: ExperienceDomainModel.CreationTab,
    var enabled: Boolean,
    val weight: Float = 1f,
)
