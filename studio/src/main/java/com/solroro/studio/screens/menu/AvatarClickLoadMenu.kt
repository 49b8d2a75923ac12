/*
 * Function object whose invocation calls loadMenu on the wrapped MenuViewModel.
 */
package com.solroro.studio.screens.menu

internal class AvatarClickLoadMenu(private val receiver: MenuViewModel) : () -> Unit by receiver::loadMenu
