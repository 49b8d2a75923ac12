/*
 * Function object whose invocation calls openSubscriptions on the wrapped MenuViewModel.
 */
package com.solroro.studio.screens.menu

internal class UnsubscribeOpenSubscriptions(private val receiver: MenuViewModel) :
    () -> Unit by receiver::openSubscriptions
