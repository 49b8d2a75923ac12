/*
 * Wraps a Koin lookup of IntercomSvc in a zero-argument function object. The lookup uses the
 * component, qualifier and parameter factory given at construction, and runs only when the object
 * is invoked.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.IntercomSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [IntercomSvc] from the component's own scope, or from the root scope.
 * */
public class AuthenticationSvcIntercomSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<IntercomSvc>(0),
    Function0<IntercomSvc> {
  public override fun invoke(): IntercomSvc {
    val scope = when {
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    // A null qualifier asks Koin for the unqualified definition, and a null parameters function
    // supplies no injection parameters.
    return scope.get(IntercomSvc::class, qualifier, parameters)
  }
}
