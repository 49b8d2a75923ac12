/*
 * Function object whose invocation calls openPermissions on the wrapped MenuViewModel.
 */
package com.solroro.studio.screens.menu

internal class OpenPermissions(private val receiver: MenuViewModel) :
    () -> Unit by receiver::openPermissions
