/*
 * Wraps a Koin lookup of AnalyticsSvc in a zero-argument function object. Construction only stores
 * the component, qualifier and parameter factory; the lookup runs each time the object is invoked.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.analytics.AnalyticsSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [AnalyticsSvc] from the component's own scope, or from the root scope.
 * */
public class SignInFlowAnalyticsSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<AnalyticsSvc>(0),
    Function0<AnalyticsSvc> {
  public override fun invoke(): AnalyticsSvc {
    val scope = when {
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    // The parameters function, when present, is passed on to Koin rather than called here, so any
    // parameters are built only during resolution.
    return scope.get(AnalyticsSvc::class, qualifier, parameters)
  }
}
