package com.solroro.studio.services

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves `NavigationSvc` from the component's own scope, or from the root
 * scope when the component has none.
 */
class NavigationSvcLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<NavigationSvc> {

    /**
     * Prefers the component's own scope so scoped definitions win; plain components fall back to
     * the root scope.
     */
    override fun invoke(): NavigationSvc {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(NavigationSvc::class, qualifier, parameters)
    }
}
