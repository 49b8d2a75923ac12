/*
 * Holds the component, qualifier and parameter factory needed to fetch the local data service, and
 * fetches it only when the function is invoked.
 */
package com.solroro.studio.services

import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [LocalDataSvc] from the component's own scope, or from the root scope otherwise. */
class `SubscribeFlowSvc$special$$inlined$inject$default$6`(
    @JvmField internal val thisInject: KoinComponent,
    @JvmField internal val qualifier: Qualifier?,
    @JvmField internal val parameters: (() -> ParametersHolder)?
) : Lambda<LocalDataSvc>(0), () -> LocalDataSvc {

    override fun invoke(): LocalDataSvc {
        val component = thisInject
        // If the chosen scope has no matching binding, get throws instead of returning null.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(LocalDataSvc::class, qualifier, parameters)
    }
}
