/*
 * Resolves RateAppSvc from Koin each time the function is invoked, forwarding an optional
 * qualifier and an optional lambda that builds injection parameters.
 */
package com.solroro.studio.screens.creation

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RateAppSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<com.solroro.studio.services.RateAppSvc> {
    /**
     * No null handling is needed for the qualifier or parameters; both are passed through, and
     * Koin treats null as none.
     */
    override fun invoke(): com.solroro.studio.services.RateAppSvc {
        // KoinScopeComponent이면 자체 스코프에서, 아니면 루트 스코프에서 찾습니다.
        val scope = if (component is org.koin.core.component.KoinScopeComponent) {
            component.scope // 컴포넌트의 기존 스코프를 사용
        } else {
            component.getKoin().scopeRegistry.rootScope // 스코프가 없다면 루트 스코프 사용
        }

        return scope.get(
            clazz = com.solroro.studio.services.RateAppSvc::class,
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
