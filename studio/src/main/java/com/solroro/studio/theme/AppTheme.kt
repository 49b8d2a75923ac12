/*
 * Supplies theme colors and typography to composable content through composition locals, and reads
 * them back through the AppTheme object.
 */
package com.solroro.studio.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun AppTheme(
    colors: AppColors = AppTheme.colors,
    typography: AppTypography = AppTheme.typography,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTypography provides typography
    ) {
        content()
    }
}

/**
 * The current theme values, read from the locals that AppTheme provides.
 */
object AppTheme {
    val colors: AppColors
        /**
         * Only readable during composition; returns the nearest provided value.
         */
        @Composable get() = LocalColors.current

    val typography: AppTypography
        @Composable get() = LocalTypography.current
}

/**
 * These refer to the same locals that AppTheme fills.
 */
val localColors = LocalColors
val localTypography = LocalTypography
