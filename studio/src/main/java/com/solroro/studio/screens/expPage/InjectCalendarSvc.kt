/*
 * Each invoke() looks up CalendarSvc in Koin. It uses the component's scope for a
 * KoinScopeComponent, and the root scope for any other component. The optional qualifier and
 * parameters factory are forwarded unchanged, and no result is stored here.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.CalendarSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectCalendarSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> CalendarSvc {
    override fun invoke(): CalendarSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(CalendarSvc::class, qualifier, parameters)
    }
}
