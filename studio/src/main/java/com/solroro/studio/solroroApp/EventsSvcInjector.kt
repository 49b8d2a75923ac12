/*
 * Looks up an EventsSvc from Koin each time it is invoked.
 */
package com.solroro.studio.solroroApp

import com.solroro.studio.services.EventsSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EventsSvcInjector(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?): () -> EventsSvc {
    override fun invoke(): EventsSvc {
        // Scoped components resolve from their own scope; others fall back to the Koin root scope,
        // passing qualifier and parameters through.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope).get(qualifier, parameters)
    }
}
