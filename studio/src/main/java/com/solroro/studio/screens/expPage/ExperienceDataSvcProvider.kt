/*
 * Wraps a Koin lookup of ExperienceDataSvc in a () -> ExperienceDataSvc, choosing the scope at
 * call time and passing the qualifier and parameters through unchanged.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.ExperienceDataSvc
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ExperienceDataSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> ExperienceDataSvc {
    override fun invoke(): ExperienceDataSvc {
        val scope = component.let {
            when (it) {
                is KoinScopeComponent -> it.scope
                else -> it.getKoin().scopeRegistry.rootScope
            }
        }
        // A null qualifier or null parameters are passed through as they are, so the unqualified
        // definition is requested with no parameters.
        return scope.get(ExperienceDataSvc::class, qualifier, parameters)
    }
}
