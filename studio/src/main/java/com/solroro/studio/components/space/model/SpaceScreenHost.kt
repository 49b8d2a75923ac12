package com.solroro.studio.components.space.model

/**
 * Space 화면이 어떤 경로를 통해 진입했는지를 나타내는 열거형입니다.
 */
enum class SpaceScreenHost {
    /** 경험 상세 페이지를 통해 진입 */
    ExpPage,

    /** Space 생성 관련 화면에서 진입 */
    Creation,

    /** 앱의 메인 홈 화면에서 진입 */
    Home,

    /** 부모 Space 목록 화면 등에서 진입 */
    ParentSpaces,

    /** 타임랩스 화면을 통해 진입 */
    Timelapse,
}
