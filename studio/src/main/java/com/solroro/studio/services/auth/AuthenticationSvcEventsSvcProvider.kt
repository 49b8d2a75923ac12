/*
 * Wraps a Koin lookup of EventsSvc in a zero-argument function object, so it can be passed
 * wherever a `() -> EventsSvc` is expected. The constructor arguments are stored unchanged and
 * reused on every call.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.EventsSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [EventsSvc] from the component's own scope, or from the root scope.
 * */
public class AuthenticationSvcEventsSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<EventsSvc>(0),
    Function0<EventsSvc> {
  public override fun invoke(): EventsSvc {
    val scope = when {
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    // Every call repeats the lookup; whether the same EventsSvc comes back each time depends on
    // how that type is defined in Koin.
    return scope.get(EventsSvc::class, qualifier, parameters)
  }
}
