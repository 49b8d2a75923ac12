/*
 * Function object that fetches BookmarksDataSvc from Koin each time it is invoked. It uses the
 * component's own scope when it is a KoinScopeComponent, and otherwise the root scope, with the
 * given qualifier and parameters.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.BookmarksDataSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectBookmarksDataSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> BookmarksDataSvc {
    override fun invoke(): BookmarksDataSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(BookmarksDataSvc::class, qualifier, parameters)
    }
}
