/*
 * Wraps a Koin lookup of NavigationSvc in a zero-argument function object, usable as a `() ->
 * NavigationSvc`. The stored component decides the scope, and the stored qualifier and parameters
 * shape the lookup.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.NavigationSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [NavigationSvc] from the component's own scope, or from the root scope.
 * */
public class SignInFlowNavigationSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<NavigationSvc>(0),
    Function0<NavigationSvc> {
  public override fun invoke(): NavigationSvc {
    val scope = when {
      // A scope component's own scope is preferred; without one, resolution goes to the root scope
      // of the component's Koin instance.
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    return scope.get(NavigationSvc::class, qualifier, parameters)
  }
}
