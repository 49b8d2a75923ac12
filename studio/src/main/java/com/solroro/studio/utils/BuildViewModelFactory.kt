/*
 * Composable helpers that get a ViewModel from the current LocalViewModelStoreOwner, built by a
 * caller-supplied lambda instead of reflection. Each call wraps the lambda in a
 * NewInstanceFactory, uses the owner's default creation extras when it offers them, and asks
 * viewModel() for VM, so the lambda only runs when the store holds no instance for that class and
 * key.
 */
package com.solroro.studio.utils

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
inline fun <Argument, reified VM : ViewModel> viewModelWithFactory(
    argument: Argument,
    noinline constructor: (Argument) -> VM,
    // 여려개를 인스턴스화 하고 싶을 경우 key값으로 구분.
    key: String? = null
): VM {
    // modelClass is ignored; whatever the lambda returns is cast to T.
    val factory = object : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T  = constructor(argument) as T
    }
    // Throws IllegalStateException when the composition provides no owner.
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // Owners implementing HasDefaultViewModelProviderFactory contribute their default extras; any
    // other owner gets CreationExtras.Empty.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        (owner as HasDefaultViewModelProviderFactory).defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(
        modelClass = VM::class,
        viewModelStoreOwner = owner,
        key = key,
        factory = factory,
        extras = extras,
    )
}

@Composable
inline fun <reified VM : ViewModel> viewModelWithFactory(
    noinline constructor: () -> VM
): VM {
    // Like the version above but with a null key, so each owner holds one instance per VM class.
    val factory = object : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T  = constructor() as T
    }
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        (owner as HasDefaultViewModelProviderFactory).defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(
        modelClass = VM::class,
        viewModelStoreOwner = owner,
        key = null,
        factory = factory,
        extras = extras,
    )
}
