/*
 * A () -> HapticSvc that asks Koin for the service on each call. It searches the component's scope
 * if the component is a KoinScopeComponent, and otherwise the root scope, using the supplied
 * qualifier and parameters.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.HapticSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectHapticSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> HapticSvc {
    override fun invoke(): HapticSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(HapticSvc::class, qualifier, parameters)
    }
}
