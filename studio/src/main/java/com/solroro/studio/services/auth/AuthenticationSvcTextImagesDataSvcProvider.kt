/*
 * Wraps a Koin lookup of TextImagesDataSvc in a zero-argument function object. The component,
 * qualifier and parameter factory are fixed at construction, and each invoke performs a fresh
 * lookup with them.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.TextImagesDataSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [TextImagesDataSvc] from the component's own scope, or from the root scope.
 * */
public class AuthenticationSvcTextImagesDataSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<TextImagesDataSvc>(0),
    Function0<TextImagesDataSvc> {
  public override fun invoke(): TextImagesDataSvc {
    val scope = when {
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    // If Koin cannot resolve a matching definition, the exception propagates out of invoke, since
    // nothing here catches it.
    return scope.get(TextImagesDataSvc::class, qualifier, parameters)
  }
}
