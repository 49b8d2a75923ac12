/*
 * Supplies CacheSvc from Koin through a plain function call, resolving it anew each time rather
 * than holding an instance.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.CacheSvc
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in is needed because the root scope is reached through scopeRegistry, which is part of
 * Koin's internal API.
 */
@OptIn(KoinInternalApi::class)
class CacheSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> CacheSvc {
    override fun invoke(): CacheSvc {
        val scope = component.let {
            when (it) {
                is KoinScopeComponent -> it.scope
                else -> it.getKoin().scopeRegistry.rootScope
            }
        }
        return scope.get(CacheSvc::class, qualifier, parameters)
    }
}
