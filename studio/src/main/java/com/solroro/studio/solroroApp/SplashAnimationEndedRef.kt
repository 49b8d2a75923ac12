/*
 * Adapts SolroroAppViewModel.splashAnimationEnded to a no-argument Function0 callback.
 */
package com.solroro.studio.solroroApp

internal class SplashAnimationEndedRef(private val viewModel: SolroroAppViewModel): Function0<Unit> {
    override operator fun invoke(): Unit = viewModel.splashAnimationEnded()}
