/*
 * Defers fetching the free-stand flow service until invoke is called, so its holder need not
 * resolve it at construction; every lookup input is fixed when the object is built.
 */
package com.solroro.studio.services

import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [FreeStandFlowSvc] from the component's own scope, or from the root scope otherwise. */
class `SubscribeFlowSvc$special$$inlined$inject$default$7`(
    @JvmField internal val thisInject: KoinComponent,
    @JvmField internal val qualifier: Qualifier?,
    @JvmField internal val parameters: (() -> ParametersHolder)?
) : Lambda<FreeStandFlowSvc>(0), () -> FreeStandFlowSvc {

    override fun invoke(): FreeStandFlowSvc {
        val component = thisInject
        // A plain component reaches its Koin instance through getKoin, so the fallback is that
        // instance's root scope.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(FreeStandFlowSvc::class, qualifier, parameters)
    }
}
