/*
 * Hosts the shared SpaceView in the creation screen, filling the available space and pinning its
 * content to the top-start corner.
 */
package com.solroro.studio.screens.creation.components.creationSpace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solroro.studio.components.space.SpaceView
import com.solroro.studio.components.space.model.SpaceNavParams

@Composable
fun CreationSpaceView(spaceNavParams: SpaceNavParams) {
    // TopStart keeps SpaceView anchored at the start edge and top when it is smaller than the box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // spaceNavParams is passed through untouched, and SpaceView decides what to show.
        SpaceView(params = spaceNavParams)
    }
}
