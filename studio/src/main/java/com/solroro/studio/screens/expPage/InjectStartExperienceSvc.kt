/*
 * Each call resolves StartExperienceSvc through Koin. The lookup uses the component's scope when
 * the component is a KoinScopeComponent, and otherwise the root scope. The qualifier and
 * parameters factory given at construction are passed to every lookup.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.StartExperienceSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectStartExperienceSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> StartExperienceSvc {
    override fun invoke(): StartExperienceSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(StartExperienceSvc::class, qualifier, parameters)
    }
}
