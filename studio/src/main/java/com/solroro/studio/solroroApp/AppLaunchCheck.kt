/*
 * Runs service initialization, then decides whether this is a genuine first launch, saving a flag
 * and logging a first-launch event once.
 */
package com.solroro.studio.solroroApp

import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal class AppLaunchCheck(
    private val viewModel: SolroroAppViewModel,
) {
    suspend operator fun invoke() {
        viewModel.initServices()

        // 첫 실행이 정말 맞는 지 확인합니다.
        // 만일 flag 데이터가 유실된 경우 SubscribeScreenShowed를 체크해 판단합니다.
        val checkSubscribeScreenShowed = viewModel.localDataSvc.getString(LocalDataKey.SubscribeScreenShowed)
        // An empty stored string and undecodable JSON both count as unknown, giving null.
        val subscribeScreenShowed: Boolean? = if (checkSubscribeScreenShowed != "") {
            try {
                Json.decodeFromString(Boolean.serializer().nullable, checkSubscribeScreenShowed)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        // Only a stored true backfills AppLaunchedBefore, so a lost flag does not re-trigger the
        // first-launch path.
        subscribeScreenShowed?.let {
            if (it == true) {
                viewModel.localDataSvc.saveBoolean(LocalDataKey.AppLaunchedBefore, true)
            }
        }
        if (!viewModel.localDataSvc.getBoolean(LocalDataKey.AppLaunchedBefore)) {
            viewModel.shareMembershipPopupSvc.isFirstStart = true
            // Saving the flag here makes later launches skip this block.
            viewModel.localDataSvc.saveBoolean(LocalDataKey.AppLaunchedBefore, true)
            viewModel.analyticsSvc.log(CPXAnalyticsEvent.app_global.first_launch())
        }
    }
}
