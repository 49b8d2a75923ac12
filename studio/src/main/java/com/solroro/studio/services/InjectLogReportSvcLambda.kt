/*
 * Fetches the log report service from Koin whenever it is invoked. A scope component's own scope
 * is used, and any other component falls back to the root scope.
 */
package com.solroro.studio.services

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectLogReportSvcLambda(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
):
  Function0<LogReportSvc> {

  override operator fun invoke(): LogReportSvc {
    val scope = when (component) {
      is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }

    // The lookup reuses the qualifier and parameter factory supplied at construction.
    return scope.get(LogReportSvc::class, qualifier, parameters)
  }
}
