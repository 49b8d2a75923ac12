/*
 * Wraps a Koin lookup of DialogBoxSvc in a zero-argument function object. The component, qualifier
 * and parameter factory are fixed when it is built, and the lookup runs only when the object is
 * invoked.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.DialogBoxSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [DialogBoxSvc] from the component's own scope, or from the root scope.
 * */
public class AuthenticationSvcDialogBoxSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<DialogBoxSvc>(0),
    Function0<DialogBoxSvc> {
  public override fun invoke(): DialogBoxSvc {
    val scope = when {
      // Only a KoinScopeComponent carries its own scope; any other component falls back to the
      // global root scope held in Koin's scope registry.
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    return scope.get(DialogBoxSvc::class, qualifier, parameters)
  }
}
