package com.minotia.android.ui.theme

import kotlin.math.pow
import kotlin.math.roundToInt

/*
 * Derives the day palette from the night palette. Surfaces are the night
 * surfaces lifted toward white; every ink role keeps its night hue and is
 * darkened toward black until it clears its contrast floor against the day
 * grounds.
 */

/** Blend [from] toward [to] per channel by [fraction], clamped to 0..1. */
fun mix(from: Long, to: Long, fraction: Double): Long {
    // Clamping means out-of-range fractions never go past either end colour.
    val c = fraction.coerceIn(0.0, 1.0)
    fun blend(shift: Int) =
        ((channel(from, shift) + (channel(to, shift) - channel(from, shift)) * c)
            .roundToInt().coerceIn(0, 255)).toLong()
    // This packs the channels back as 0xRRGGBB.
    return (blend(16) shl 16) or (blend(8) shl 8) or blend(0)
}

/**
 * The first step from [colour] toward black whose contrast against every
 * one of [grounds] holds [floor]. If no step reaches [floor], black is
 * returned rather than failing.
 */
fun solveAgainst(
    colour: Long,
    grounds: List<Long>,
    floor: Double,
): Long {
    // The range is inclusive, so step 0 tests the colour unchanged and the last step is pure
    // black.
    for (step in 0..SOLVER_STEPS) {
        val candidate = mix(colour, BLACK, step.toDouble() / SOLVER_STEPS)
        if (grounds.all { contrastRatio(candidate, it) >= floor }) {
            return candidate
        }
    }
    // This is reached only when black itself misses the floor on some ground.
    return BLACK
}

/** How far the night background is darkened toward black to give the day text colour. */
private const val INK_DEPTH = 0.40

/** How far each night surface is lifted toward white. */
private const val SURFACE_LIFT = 0.93
private const val SUNKEN_LIFT = 0.88
private const val DIVIDER_LIFT = 0.86

private const val BLACK = 0L
private const val WHITE = 0xFFFFFFL
private const val SOLVER_STEPS = 256

/**
 * Contrast floors for [roles]: ranked by their luminance in [night],
 * brightest first, each role gets [base] times 1.25 to the power of its
 * rank.
 */
private fun stagger(night: McPalette, roles: List<(McPalette) -> Long>, base: Double): List<Double> {
    val order = roles.indices.sortedByDescending { relativeLuminance(roles[it](night)) }
    // Floors are written back at each role's own index, so the list keeps the ok, warn, danger
    // order. Ranks 0, 1 and 2 give 4.5, 5.625 and about 7.03.
    return DoubleArray(roles.size).also { for ((rank, index) in order.withIndex()) it[index] = base * 1.25.pow(rank) }.toList()
}

/** The day sibling of [night]; see the file header for the rules. */
fun deriveDayPalette(night: McPalette): McPalette {
    val white = listOf(WHITE)

    val background = WHITE
    val surface = mix(night.surface, WHITE, SURFACE_LIFT)
    val surfaceRaised = WHITE
    val surfaceSunken = mix(night.surfaceSunken, WHITE, SUNKEN_LIFT)
    val divider = mix(night.divider, WHITE, DIVIDER_LIFT)
    // Each channel keeps 60%, so 32 becomes 19.2, rounded to 19.
    val text = mix(night.background, BLACK, INK_DEPTH)
    // This needs the day text colour, so it must run after text is set.
    val accentQuiet = solveQuietWash(night.accent, text)
    // The grounds every ink role is solved against.
    val grounds = listOf(WHITE, surface, surfaceSunken)

    // Lines and the accent's first pass clear 3:1 on the grounds.
    val washFloor = 3.0

    // Accent text and white labels on fills clear AA 4.5:1.
    val fillFloor = 4.5

    // The three signals get floors staggered up from 4.5:1 by their night luminance.
    val signalFloors = stagger(
        night,
        listOf<(McPalette) -> Long>({ p -> p.ok }, { p -> p.warn }, { p -> p.danger }),
        4.5,
    )
    // Index order follows the roles list passed to stagger.
    val ok = solveAgainst(night.ok, grounds, signalFloors[0])
    val warn = solveAgainst(night.warn, grounds, signalFloors[1])
    val danger = solveAgainst(night.danger, grounds, signalFloors[2])

    // The accent first clears the grounds, then is darkened further until
    // its white label reaches 4.5:1.
    val accent = solveAgainst(solveAgainst(night.accent, grounds, washFloor), white, fillFloor)
    // Solved against white alone, because onDanger is WHITE.
    val dangerFill = solveAgainst(night.dangerFill, white, fillFloor)

    return McPalette(
        background = background,
        surface = surface,
        surfaceRaised = surfaceRaised,
        surfaceSunken = surfaceSunken,
        divider = divider,
        border = solveAgainst(night.border, grounds, washFloor),
        borderStrong = solveAgainst(night.borderStrong, grounds, washFloor),
        text = text,
        textMuted = solveAgainst(night.textMuted, grounds, 7.0),
        onAccent = WHITE,
        onDanger = WHITE,
        accent = accent,
        accentText = solveAgainst(night.accentText, grounds, fillFloor),
        accentQuiet = accentQuiet,
        ok = ok,
        warn = warn,
        danger = danger,
        dangerFill = dangerFill,
        idle = solveIdle(night.idle, grounds),
    )
}

/**
 * The first step from [seed] toward black that clears 3:1 on every one of
 * [surfaces] and keeps a luminance separation of at least 1.25 from each
 * safety colour; black if no step does.
 */
private fun solveIdle(seed: Long, surfaces: List<Long>): Long {
    val safety = listOf(SafetyColors.TRANSMITTING, SafetyColors.RECEIVING, SafetyColors.EMERGENCY)
    // The inclusive range makes the last candidate pure black.
    for (step in 0..SOLVER_STEPS) {
        val candidate = mix(seed, BLACK, step.toDouble() / SOLVER_STEPS)
        if (surfaces.all { contrastRatio(candidate, it) >= 3.0 } &&
            safety.all { luminanceSeparation(candidate, it) >= 1.25 }
        ) return candidate
    }
    return BLACK
}

/** The ratio (lighter + 0.05) / (darker + 0.05) of the two colours' relative luminances. */
fun luminanceSeparation(first: Long, second: Long): Double {
    val la = relativeLuminance(first)
    val lb = relativeLuminance(second)
    // The 0.05 keeps the divisor above zero, so black against white gives 1.05 / 0.05 = 21.
    return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
}

/**
 * The first step from [accent] toward white on which [ink] reaches 7:1;
 * white if no step does.
 */
private fun solveQuietWash(accent: Long, ink: Long): Long {
    for (step in 0..SOLVER_STEPS) {
        val fill = mix(accent, WHITE, step.toDouble() / SOLVER_STEPS)
        if (contrastRatio(ink, fill) >= 7.0) return fill
    }
    return WHITE
}

/**
 * Infix calls bind left to right, so this is (rgb shr shift) and 0xFF. Bits above the low 24 are
 * dropped.
 */
private fun channel(rgb: Long, shift: Int): Int = (rgb shr shift and 0xFF).toInt()
