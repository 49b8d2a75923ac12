/*
 * Declares a Box content scope that also offers a composable Overlay taking a modifier.
 */
package com.solroro.studio.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface BaseTransitionButtonContentScope : BoxScope {

    @Composable
    fun Overlay(modifier: Modifier)

}
