/*
 * Defers fetching the analytics service until invoke runs; Koin then picks the scope based on the
 * component's type.
 */
package com.solroro.studio.services

import com.solroro.studio.services.analytics.AnalyticsSvc
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [AnalyticsSvc] from the component's own scope, or from the root scope otherwise. */
class `SubscribeFlowSvc$special$$inlined$inject$default$5`(
    @JvmField internal val thisInject: KoinComponent,
    @JvmField internal val qualifier: Qualifier?,
    @JvmField internal val parameters: (() -> ParametersHolder)?
) : Lambda<AnalyticsSvc>(0), () -> AnalyticsSvc {

    override fun invoke(): AnalyticsSvc {
        val component = thisInject
        // A null qualifier selects the unqualified binding, and a null parameter factory passes no
        // parameters to the definition.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(AnalyticsSvc::class, qualifier, parameters)
    }
}
