/*
 * Builds the app's Material 3 theme from a ThemeMode. MINOTIATheme resolves the mode against the
 * system dark flag, turns the chosen palette into McColors, maps those onto Material color roles,
 * and provides the colors and mode as composition locals that descendants read through mcColors
 * and LocalThemeMode.
 */
package com.minotia.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Used only when no MINOTIATheme encloses the caller. DEFAULT is NIGHT, so this yields the night
 * palette, and the false system flag has no effect.
 */
val LocalMcColors = staticCompositionLocalOf { McColors.from(paletteFor(ThemeMode.DEFAULT, systemInDarkTheme = false)) }

/**
 * Falls back to DEFAULT (NIGHT) outside MINOTIATheme; inside, it holds the mode as passed in, so
 * SYSTEM stays unresolved here.
 */
val LocalThemeMode = staticCompositionLocalOf { ThemeMode.DEFAULT }

/**
 * Defaults to a callback that does nothing with the mode it receives.
 */
val LocalThemeController = staticCompositionLocalOf<(ThemeMode) -> Unit> { {} }

/**
 * Reads the nearest provided McColors; because the local is static, a new value recomposes the
 * whole provided subtree.
 */
val MaterialTheme.mcColors: McColors
    @Composable
    get() = LocalMcColors.current

@Composable
fun MINOTIATheme(
    mode: ThemeMode = ThemeMode.DEFAULT,
    content: @Composable () -> Unit,
) {
    // Only SYSTEM mode depends on this flag; DAY and NIGHT ignore it.
    val systemInDarkTheme = isSystemInDarkTheme()
    val dark = useNightPalette(mode, systemInDarkTheme)
    // Same choice as paletteFor, but dark is kept so it can also pick the Material scheme builder
    // below.
    val palette = if (dark) nightPalette else dayPalette
    val colors = McColors.from(palette)
    // Roles not set here keep Material's defaults.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            primaryContainer = colors.accentQuiet,
            onPrimaryContainer = colors.text,
            secondary = colors.accentText,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surfaceRaised,
            onSurfaceVariant = colors.textMuted,
            error = colors.danger,
            onError = colors.onDanger,
            errorContainer = colors.surfaceRaised,
            onErrorContainer = colors.danger,
            outline = colors.border,
            outlineVariant = colors.border,
        )
    } else {
        // Uses the same role mapping as the dark branch, so only the Material defaults for unset
        // roles differ.
        lightColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            primaryContainer = colors.accentQuiet,
            onPrimaryContainer = colors.text,
            secondary = colors.accentText,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surfaceRaised,
            onSurfaceVariant = colors.textMuted,
            error = colors.danger,
            onError = colors.onDanger,
            errorContainer = colors.surfaceRaised,
            onErrorContainer = colors.danger,
            outline = colors.border,
            outlineVariant = colors.border,
        )
    }

    // Locals wrap MaterialTheme so content sees both the custom colors and the Material scheme.
    CompositionLocalProvider(
        LocalMcColors provides colors,
        LocalThemeMode provides mode,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
