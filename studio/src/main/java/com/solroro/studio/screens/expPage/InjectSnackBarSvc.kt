/*
 * A () -> SnackBarSvc whose invoke() resolves the service from Koin. It picks the component's own
 * scope when available and the root scope otherwise, forwarding the optional qualifier and
 * parameters without keeping the result.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.SnackBarSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectSnackBarSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SnackBarSvc {
    override fun invoke(): SnackBarSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(SnackBarSvc::class, qualifier, parameters)
    }
}
