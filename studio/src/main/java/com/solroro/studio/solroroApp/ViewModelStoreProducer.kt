/*
 * Wraps an activity as a function returning its view model store each time it is invoked.
 */
package com.solroro.studio.solroroApp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
