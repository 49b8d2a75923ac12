package com.solroro.studio.screens.expPage

import com.solroro.studio.services.LocalDataSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [LocalDataSvc] from the component's own Koin scope, or from the root scope
 * when the component is not a [KoinScopeComponent].
 */
class InjectLocalDataSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> LocalDataSvc {
    override fun invoke(): LocalDataSvc {
        // A non-scoped component has no scope of its own. In that case the lookup falls back to
        // the shared root scope.
        val scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // A fresh lookup is made per invoke. Whether the same instance returns depends on how
        // LocalDataSvc is bound in Koin.
        return scope.get(LocalDataSvc::class, qualifier, parameters)
    }
}
