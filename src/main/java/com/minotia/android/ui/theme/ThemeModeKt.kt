/*
 * Decides between night and day palettes from a theme mode, consulting the system dark flag only
 * for SYSTEM; paletteFor returns the matching palette.
 */
@file:JvmName("ThemeModeKt")

package com.minotia.android.ui.theme

fun useNightPalette(mode: ThemeMode, systemInDarkTheme: Boolean): Boolean = when (mode) {
    ThemeMode.DAY -> false
    ThemeMode.NIGHT -> true
    ThemeMode.SYSTEM -> systemInDarkTheme
}

fun paletteFor(mode: ThemeMode, systemInDarkTheme: Boolean): McPalette =
    if (useNightPalette(mode, systemInDarkTheme)) nightPalette else dayPalette

/**
 * Cycles DAY to SYSTEM to NIGHT, then back to DAY.
 */
fun nextThemeMode(current: ThemeMode): ThemeMode = when (current) {
    ThemeMode.DAY -> ThemeMode.SYSTEM
    ThemeMode.SYSTEM -> ThemeMode.NIGHT
    ThemeMode.NIGHT -> ThemeMode.DAY
}
