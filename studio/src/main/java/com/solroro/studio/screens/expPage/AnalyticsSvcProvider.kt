/*
 * Lazily resolves an AnalyticsSvc from Koin each time the provider is invoked, so it can stand in
 * as a () -> AnalyticsSvc factory. The lookup runs again on every call, and nothing is cached
 * here.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.analytics.AnalyticsSvc
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class AnalyticsSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> AnalyticsSvc {
    override fun invoke(): AnalyticsSvc {
        // A scoped component uses its own scope, and any other component falls back to the root
        // scope.
        val scope = component.let {
            when (it) {
                is KoinScopeComponent -> it.scope
                else -> it.getKoin().scopeRegistry.rootScope
            }
        }
        return scope.get(AnalyticsSvc::class, qualifier, parameters)
    }
}
