/*
 * Returns a Kotlin lazy delegate that looks up APISvc in Koin only on the first value access. A
 * missing definition therefore shows up at that point, not when ProjectSvc is built. Qualifier and
 * parameters go to scope.get unchanged.
 */
package com.solroro.studio.services

import com.solroro.studio.services.api.APISvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * ProjectSvc에 APISvc를 지연 주입합니다.
 * 스코프 컴포넌트면 자신의 스코프에서, 아니면 루트 스코프에서 가져옵니다.
 */
internal fun ProjectSvc.injectAPISvc(
    qualifier: Qualifier? = null,
    parameters: (() -> ParametersHolder)? = null
): Lazy<APISvc> {
    val component: KoinComponent = this
    return lazy {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            val koin = component.getKoin()
            koin.scopeRegistry.rootScope
        }
        scope.get<APISvc>(qualifier, parameters)
    }
}
