/*
 * Acts as a callable extras source for ViewModel creation, preferring the supplied producer and
 * otherwise using the activity's default creation extras.
 */
package com.solroro.studio.solroroApp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Wrapper Lambda for providing default ViewModel CreationExtras
 */
class ViewModelExtrasProducer(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        // The fallback applies only when no producer was given, because the producer's own result
        // is non-null.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
