/*
 * Resolves DeepLinkDataSvc from Koin whenever it is invoked as a function. It prefers the
 * component's own scope when the component implements KoinScopeComponent and falls back to the
 * root scope, passing the qualifier and parameters through.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.DeepLinkDataSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectDeepLinkDataSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> DeepLinkDataSvc {
    override fun invoke(): DeepLinkDataSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(DeepLinkDataSvc::class, qualifier, parameters)
    }
}
