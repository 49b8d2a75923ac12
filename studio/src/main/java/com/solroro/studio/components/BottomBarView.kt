package com.solroro.studio.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The tab bar of components/bottomBar, under the package some screens import it from. */
@Composable
fun BottomBarView(modifier: Modifier = Modifier) = com.solroro.studio.components.bottomBar.BottomBarView(modifier)
