/*
 * Wraps a Koin lookup of the config service in a zero-argument function, so nothing is resolved
 * until invoke is called; the stored qualifier and parameter factory are passed to the lookup
 * unchanged.
 */
package com.solroro.studio.services

import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [AppConfigSvc] from the component's own scope, or from the root scope otherwise. */
class `SubscribeFlowSvc$special$$inlined$inject$default$4`(
    @JvmField internal val thisInject: KoinComponent,
    @JvmField internal val qualifier: Qualifier?,
    @JvmField internal val parameters: (() -> ParametersHolder)?
) : Lambda<AppConfigSvc>(0), () -> AppConfigSvc {

    /**
     * Nothing is cached here, so each call performs a new lookup.
     */
    override fun invoke(): AppConfigSvc {
        val component = thisInject
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(AppConfigSvc::class, qualifier, parameters)
    }
}
