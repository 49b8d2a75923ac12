package com.solroro.studio.components

import androidx.compose.runtime.Composable

// Empty content, draws nothing.
internal val emptyCameraContent: @Composable (() -> Unit) = { }
