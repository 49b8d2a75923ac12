/*
 * Invoking this looks up an AnalyticsSvc through Koin, using the qualifier and optional parameter
 * supplier given at construction.
 */
package com.solroro.studio.screens.menu

import com.solroro.studio.services.analytics.AnalyticsSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AnalyticsSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AnalyticsSvc {
    /**
     * The scope is chosen on every call: the component's own scope if it is a KoinScopeComponent,
     * else the global root scope.
     */
    override fun invoke(): AnalyticsSvc =
        (if (component is KoinScopeComponent) (component as KoinScopeComponent).scope else component.getKoin().scopeRegistry.rootScope)
            .get(AnalyticsSvc::class, qualifier, parameters)
}
