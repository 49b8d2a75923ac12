/*
 * Every invoke() gets NavigationSvc from Koin. It reads from the component's own scope when one
 * exists, or from the root scope otherwise, and hands over the optional qualifier and parameters
 * factory. Nothing is cached in this class.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.NavigationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectNavigationSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> NavigationSvc {
    override fun invoke(): NavigationSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(NavigationSvc::class, qualifier, parameters)
    }
}
