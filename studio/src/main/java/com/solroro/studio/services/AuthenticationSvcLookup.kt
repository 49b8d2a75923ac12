package com.solroro.studio.services

import com.solroro.studio.services.auth.AuthenticationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves `AuthenticationSvc` from the component's own scope, or from the
 * root scope when the component has none.
 */
class AuthenticationSvcLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<AuthenticationSvc> {

    /**
     * A scoped component resolves from its own scope; any other component resolves from the root
     * scope, so root-only definitions still work.
     */
    override fun invoke(): AuthenticationSvc {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(AuthenticationSvc::class, qualifier, parameters)
    }
}
