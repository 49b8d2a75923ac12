/*
 * Acts as a () -> BitmapSvc function that fetches BitmapSvc from Koin on each call, using the
 * stored qualifier and parameters.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.BitmapSvc
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class BitmapSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> BitmapSvc {
    override fun invoke(): BitmapSvc {
        // A scoped component resolves from its own scope, so scoped definitions are visible to it.
        // Any other component uses the root scope.
        val scope = component.let {
            when (it) {
                is KoinScopeComponent -> it.scope
                else -> it.getKoin().scopeRegistry.rootScope
            }
        }
        return scope.get(BitmapSvc::class, qualifier, parameters)
    }
}
