/*
 * Looks up the local data service from Koin on each invocation. It picks the component's own scope
 * if it is a scope component and Koin's root scope otherwise.
 */
package com.solroro.studio.services

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectLocalDataSvcLambda(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
):
  Function0<LocalDataSvc> {

  override operator fun invoke(): LocalDataSvc {
    val scope = when (component) {
      is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }

    // Every call passes the same stored qualifier and parameter factory to the lookup.
    return scope.get(LocalDataSvc::class, qualifier, parameters)
  }
}
