/*
 * Resolves SubscribeFlowSvc lazily through Koin whenever this Function0 is called, using the held
 * qualifier and parameters.
 */
package com.solroro.studio.screens.menu

import com.solroro.studio.services.SubscribeFlowSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class MenuViewModelInjectSubscribeFlowSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<SubscribeFlowSvc> {
    override fun invoke(): SubscribeFlowSvc {
        // A component that is not a KoinScopeComponent has no scope of its own, so the lookup goes
        // to the root scope from the scope registry.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(
            SubscribeFlowSvc::class,
            qualifier,
            parameters,
        )
    }
}
