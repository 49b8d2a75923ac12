package com.solroro.studio.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Empty box content, draws nothing.
internal val firstEmptyImageContent: @Composable (BoxScope.() -> Unit) = { }

// Empty box content, draws nothing.
internal val secondEmptyImageContent: @Composable (BoxScope.() -> Unit) = { }
