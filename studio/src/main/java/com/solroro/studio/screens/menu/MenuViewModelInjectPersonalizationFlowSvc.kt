/*
 * Supplies PersonalizationFlowSvc on demand as a Function0, resolving it from Koin only when
 * invoked and forwarding the stored qualifier and parameters unchanged.
 */
package com.solroro.studio.screens.menu

import com.solroro.studio.services.PersonalizationFlowSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class MenuViewModelInjectPersonalizationFlowSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<PersonalizationFlowSvc> {
    override fun invoke(): PersonalizationFlowSvc {
        // The scope follows the component: its own scope when it implements KoinScopeComponent,
        // otherwise the root scope of its Koin instance.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(
            PersonalizationFlowSvc::class,
            qualifier,
            parameters,
        )
    }
}
