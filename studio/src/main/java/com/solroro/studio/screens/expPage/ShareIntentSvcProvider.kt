/*
 * Resolves ShareIntentSvc from Koin whenever the provider is invoked, so callers can hold the
 * function and put off the lookup until the service is needed.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.ShareIntentSvc
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ShareIntentSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> ShareIntentSvc {
    override fun invoke(): ShareIntentSvc {
        // The scope is a KoinScopeComponent's own scope, otherwise the root scope of the
        // component's Koin instance.
        val scope = component.let {
            when (it) {
                is KoinScopeComponent -> it.scope
                else -> it.getKoin().scopeRegistry.rootScope
            }
        }
        return scope.get(ShareIntentSvc::class, qualifier, parameters)
    }
}
