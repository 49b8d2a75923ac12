/*
 * Gives access to a `DialogBoxSvc` that Koin resolves lazily when it is first read.
 */
package com.solroro.studio.solroroApp.components

import com.solroro.studio.services.DialogBoxSvc

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PlaygroundUIState : KoinComponent {
    val dialogBoxSvc: DialogBoxSvc by inject()
}
