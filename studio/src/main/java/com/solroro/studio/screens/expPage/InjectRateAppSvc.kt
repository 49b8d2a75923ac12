/*
 * Function object returning RateAppSvc from Koin on each call. The lookup runs in the component's
 * scope for a KoinScopeComponent, and in the root scope for plain components, with the qualifier
 * and parameters passed along.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.RateAppSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectRateAppSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> RateAppSvc {
    override fun invoke(): RateAppSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(RateAppSvc::class, qualifier, parameters)
    }
}
