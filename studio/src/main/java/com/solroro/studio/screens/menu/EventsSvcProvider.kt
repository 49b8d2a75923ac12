/*
 * Looks up an EventsSvc through Koin on each invocation, using the qualifier and optional
 * parameter supplier fixed at construction.
 */
package com.solroro.studio.screens.menu

import com.solroro.studio.services.EventsSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class EventsSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> EventsSvc {
    /**
     * The lookup scope is the component's own when it implements KoinScopeComponent, otherwise the
     * root scope.
     */
    override fun invoke(): EventsSvc =
        (if (component is KoinScopeComponent) (component as KoinScopeComponent).scope else component.getKoin().scopeRegistry.rootScope)
            .get(EventsSvc::class, qualifier, parameters)
}
