/*
 * Looks up an AnalyticsSvc from Koin each time it is invoked.
 */
package com.solroro.studio.solroroApp

import com.solroro.studio.services.analytics.AnalyticsSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AnalyticsSvcInjector(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?): () -> AnalyticsSvc {
    override fun invoke(): AnalyticsSvc {
        // Scoped components resolve from their own scope; others fall back to the Koin root scope,
        // with qualifier and parameters passed through unchanged.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope).get(qualifier, parameters)
    }
}
