/*
 * Wraps a Koin lookup of TimelapseSvc in a zero-argument function object, usable as a `() ->
 * TimelapseSvc`. The lookup is deferred until invoke and uses the qualifier and parameter factory
 * stored at construction.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.TimelapseSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [TimelapseSvc] from the component's own scope, or from the root scope.
 * */
public class AuthenticationSvcTimelapseSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<TimelapseSvc>(0),
    Function0<TimelapseSvc> {
  public override fun invoke(): TimelapseSvc {
    val scope = when {
      // A KoinScopeComponent resolves through its own scope; every other KoinComponent resolves
      // through the root scope.
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    return scope.get(TimelapseSvc::class, qualifier, parameters)
  }
}
