/*
 * Supplies an AuthenticationSvc on demand by resolving it from Koin with the stored qualifier and
 * lazily built parameters on each invocation.
 */
package com.solroro.studio.screens.menu

import com.solroro.studio.services.auth.AuthenticationSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AuthenticationSvcProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AuthenticationSvc {
    /**
     * A scoped component reads from its own scope; a plain KoinComponent reads from the root scope
     * of its Koin instance.
     */
    override fun invoke(): AuthenticationSvc =
        (if (component is KoinScopeComponent) (component as KoinScopeComponent).scope else component.getKoin().scopeRegistry.rootScope)
            .get(AuthenticationSvc::class, qualifier, parameters)
}
