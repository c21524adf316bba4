package com.minotia.android.ui.theme

/**
 * The resolved colour set both themes share. Every value is an RGB
 * `Long`, so the whole palette is plain data: the night palette is
 * authored, and the day palette is produced from it by
 * [deriveDayPalette] rather than authored separately, so both themes
 * always have the same roles.
 */
data class McPalette(
    // Surfaces.
    val background: Long,
    val surface: Long,
    val surfaceRaised: Long,
    val surfaceSunken: Long,
    val divider: Long,
    // Lines.
    val border: Long,
    val borderStrong: Long,
    // Text.
    val text: Long,
    val textMuted: Long,
    // Accent.
    val accent: Long,
    val onAccent: Long,
    val accentText: Long,
    val accentQuiet: Long,
    // Domain signals, the danger fill with its label, and idle.
    val ok: Long,
    val warn: Long,
    val danger: Long,
    val dangerFill: Long,
    val onDanger: Long,
    val idle: Long,
)
