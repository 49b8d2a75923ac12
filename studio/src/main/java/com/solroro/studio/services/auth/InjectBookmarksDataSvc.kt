/*
 * Performs a Koin lookup for a BookmarksDataSvc each time it is invoked, so a caller can hold this
 * deferred lookup instead of the instance.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.BookmarksDataSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectBookmarksDataSvc(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> BookmarksDataSvc {
    /**
     * A KoinScopeComponent resolves from its own scope; any other component uses the Koin root
     * scope, with the same qualifier and parameters.
     */
    override fun invoke() = if (component is KoinScopeComponent) component.scope.get<BookmarksDataSvc>(qualifier, parameters) else component.getKoin().scopeRegistry.rootScope.get<BookmarksDataSvc>(qualifier, parameters)
}
