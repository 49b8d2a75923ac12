package com.solroro.studio.services

import com.solroro.studio.services.api.APISvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves `APISvc` from the component's own scope, or from the root scope
 * when the component has none.
 */
class ApiSvcLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<APISvc> {

    /**
     * Uses the component's own scope when it has one, otherwise the root scope; the qualifier and
     * parameters are passed through unchanged.
     */
    override fun invoke(): APISvc {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(APISvc::class, qualifier, parameters)
    }
}
