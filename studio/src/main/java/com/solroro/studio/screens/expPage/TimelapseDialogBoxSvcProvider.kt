/*
 * Defers resolving TimelapseDialogBoxSvc until invocation, returning whatever the selected Koin
 * scope provides for the type, qualifier and parameters given at construction.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.TimelapseDialogBoxSvc
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class TimelapseDialogBoxSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> TimelapseDialogBoxSvc {
    override fun invoke(): TimelapseDialogBoxSvc {
        // Scoped components resolve from their own scope, and plain ones from the root scope of
        // their Koin instance.
        val scope = component.let {
            when (it) {
                is KoinScopeComponent -> it.scope
                else -> it.getKoin().scopeRegistry.rootScope
            }
        }
        return scope.get(TimelapseDialogBoxSvc::class, qualifier, parameters)
    }
}
