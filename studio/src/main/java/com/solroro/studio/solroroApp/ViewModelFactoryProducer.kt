/*
 * Wraps an activity as a function that, on each call, returns its default ViewModel provider
 * factory.
 */
package com.solroro.studio.solroroApp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
