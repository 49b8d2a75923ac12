/*
 * Resolves the HTTP service from Koin each time it is invoked. A scope component uses its own
 * scope, while any other component falls back to Koin's root scope.
 */
package com.solroro.studio.services

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectHttpSvcLambda(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
): Function0<HTTPSvc> {

  override operator fun invoke(): HTTPSvc {
    val scope = when (component) {
      is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }

    // The qualifier and parameters given at construction are passed through on every lookup.
    return scope.get(HTTPSvc::class, qualifier, parameters)
  }
}
