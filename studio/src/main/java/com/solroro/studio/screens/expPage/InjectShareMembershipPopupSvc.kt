/*
 * Fetches ShareMembershipPopupSvc from Koin each time it is invoked. If the component is a
 * KoinScopeComponent, its own scope is searched; otherwise, the root scope is searched. The
 * optional qualifier and parameters factory go straight into that lookup.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.ShareMembershipPopupSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectShareMembershipPopupSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ShareMembershipPopupSvc {
    override fun invoke(): ShareMembershipPopupSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(ShareMembershipPopupSvc::class, qualifier, parameters)
    }
}
