/*
 * Exposes AppColors through a static composition local, falling back to a default AppColors() when
 * none is provided.
 */
package com.solroro.studio.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalColors: ProvidableCompositionLocal<AppColors> = staticCompositionLocalOf { AppColors() }
