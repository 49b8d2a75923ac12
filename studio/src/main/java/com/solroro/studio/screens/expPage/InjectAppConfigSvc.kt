/*
 * Each call to invoke() resolves AppConfigSvc from Koin. It uses the component's own scope when
 * the component is a KoinScopeComponent, and the root scope otherwise. The optional qualifier and
 * parameters factory are passed straight to the lookup.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.AppConfigSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectAppConfigSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppConfigSvc {
    override fun invoke(): AppConfigSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(AppConfigSvc::class, qualifier, parameters)
    }
}
