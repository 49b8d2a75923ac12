/*
 * Wraps a Koin lookup of PhotoImagesDataSvc in a zero-argument function object usable as a `() ->
 * PhotoImagesDataSvc`. Nothing is resolved until the object is invoked, and then the stored
 * qualifier and parameter factory are used.
 */
package com.solroro.studio.services.auth

import com.solroro.studio.services.PhotoImagesDataSvc
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [PhotoImagesDataSvc] from the component's own scope, or from the root scope.
 * */
public class AuthenticationSvcPhotoImagesDataSvcProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<PhotoImagesDataSvc>(0),
    Function0<PhotoImagesDataSvc> {
  public override fun invoke(): PhotoImagesDataSvc {
    // The scope is chosen again on each call rather than cached, so it always reflects the
    // component's current scope.
    val scope = when {
      component is KoinScopeComponent -> component.scope
      else -> component.getKoin().scopeRegistry.rootScope
    }
    return scope.get(PhotoImagesDataSvc::class, qualifier, parameters)
  }
}
