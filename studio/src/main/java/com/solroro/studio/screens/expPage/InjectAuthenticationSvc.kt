/*
 * As a () -> AuthenticationSvc, this resolves the service from Koin on every invocation. It looks
 * in the component's scope if the component has one, else in the root scope, and forwards the
 * optional qualifier and parameters.
 */
package com.solroro.studio.screens.expPage

import com.solroro.studio.services.auth.AuthenticationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectAuthenticationSvc(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AuthenticationSvc {
    override fun invoke(): AuthenticationSvc {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(AuthenticationSvc::class, qualifier, parameters)
    }
}
