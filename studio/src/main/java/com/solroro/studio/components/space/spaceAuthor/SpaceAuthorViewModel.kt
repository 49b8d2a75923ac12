/*
 * Fills a SpaceAuthorState with the author's profile once, when the ViewModel is constructed.
 * Placeholder mode writes a fixed asset image and localized values. Otherwise a coroutine reads
 * the cache first. On a miss, it fetches the profile from the configured Space host, folds the
 * HTTP outcome into an APIResponse, caches the converted model and copies it into the state.
 */
package com.solroro.studio.components.space.spaceAuthor

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.models.domain.SpaceAuthorDomainModel
import com.solroro.studio.models.id.SpaceAuthorId
import com.solroro.studio.models.server.SpaceAuthorResponseServerModel
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.utils.getLocalized
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Space 작성자의 프로필 정보(이미지 URL, 이름, 강사 여부)를 가져오고 관리하는 ViewModel입니다.
 * @param authorId 작성자 ID
 * @param isPlaceholder Placeholder 모드 여부 (true면 API 호출 없이 더미 데이터 사용)
 */
class SpaceAuthorViewModel(
    @Suppress("MemberVisibilityCanBePrivate") val authorId: SpaceAuthorId,
    @Suppress("MemberVisibilityCanBePrivate") val isPlaceholder: Boolean,
) : ViewModel(), KoinComponent {

    private val apiSvc: APISvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val cacheSvc: CacheSvc by inject()

    /**
     * Each loading path that succeeds writes all three fields together. If nothing loads, the
     * fields keep their defaults of null, null and false.
     */
    val uiState = SpaceAuthorState()

    /**
     * Loading starts from construction, so it runs once per instance and callers never trigger it.
     */
    init {
        loadAuthorInfo()
    }

    /**
     * 캐시 또는 서버에서 Space 작성자의 프로필 정보를 가져옵니다.
     */
    private fun loadAuthorInfo() {
        if (isPlaceholder) {
            // Placeholder 모드: 로컬 assets에서 이미지 로드, 지역화된 문자열로 이름 설정
            uiState.imageUrl = Uri.parse("file:///android_asset/space_placeholder_author.jpeg")
            uiState.authorName = getLocalized("SpacePlaceholderAuthorName")
            uiState.isInstructor = true
            return
        }

        // Without a configured Space base URL, nothing is fetched and the state keeps its
        // defaults.
        val spaceBaseUrl = appConfigSvc.getSpaceBaseUrl() ?: return

        viewModelScope.launch {
            // 캐시에서 먼저 확인
            val cachedAuthor = cacheSvc.getData<SpaceAuthorDomainModel>(
                id = authorId,
                type = SpaceAuthorDomainModel::class.java,
            )

            // A cache hit returns before any network call, so a cached profile is never refreshed
            // by this ViewModel.
            if (cachedAuthor != null) {
                // 캐시된 데이터 즉시 표시
                uiState.imageUrl = cachedAuthor.avatar
                uiState.authorName = cachedAuthor.userName
                uiState.isInstructor = cachedAuthor.isInstructor
                return@launch
            }

            // 요청 실패 시 code 0, 서버 오류 시 응답 본문의 ResponseError를 담은 응답으로 변환
            val serverResponse = try {
                apiSvc.api.getSpaceAuthor(
                    url = "https://$spaceBaseUrl/space/author/${authorId.rawValue}/profile",
                )
            } catch (e: Throwable) {
                // A thrown failure is logged and mapped to null, which becomes an APIResponse with
                // code 0 below.
                e.printStackTrace()
                null
            }

            val response: APIResponse<SpaceAuthorResponseServerModel> = if (serverResponse == null) {
                APIResponse(null, null, 0)
            } else {
                val code = serverResponse.code()
                if (serverResponse.isSuccessful) {
                    APIResponse(serverResponse.body(), null, code)
                } else {
                    // A missing or non-ResponseError error body is caught here and only the HTTP
                    // code is kept. For example, a 500 with an HTML body gives APIResponse(null,
                    // null, 500).
                    try {
                        val error = Json.decodeFromString(
                            ResponseError.serializer(),
                            serverResponse.errorBody()!!.string(),
                        )
                        APIResponse(null, error, code)
                    } catch (e: Exception) {
                        APIResponse(null, null, code)
                    }
                }
            }

            // Only a non-null result whose toModel is non-null is used. It is tagged with authorId
            // so the cache lookup above finds it next time, saved, then shown; failures leave the
            // state untouched.
            response.result?.toModel()?.also { author ->
                author.id = authorId
                cacheSvc.saveData(data = author)
            }?.let { author ->
                uiState.imageUrl = author.avatar
                uiState.authorName = author.userName
                uiState.isInstructor = author.isInstructor
            }
        }
    }
}
