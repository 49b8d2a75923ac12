/*
 * Performs a Koin lookup for a NavigationSvc each time it is invoked, so a caller can hold this
 * deferred lookup instead of the instance.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.NavigationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectNavigationSvc(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> NavigationSvc {
    /**
     * A KoinScopeComponent resolves from its own scope; any other component uses the Koin root
     * scope.
     */
    override fun invoke() = if (component is KoinScopeComponent) component.scope.get<NavigationSvc>(qualifier, parameters) else component.getKoin().scopeRegistry.rootScope.get<NavigationSvc>(qualifier, parameters)
}
