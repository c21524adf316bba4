package com.minotia.android.ui.scaffold

/**
 * Nav bar contents and roster tap behaviour for each [UiFace].
 */
object NavFace {

    /**
     * The nav bar: four area roots per face.
     */
    fun barItems(face: UiFace): List<Area> = bars.getValue(face)

    /** Root area for a face: the first entry on its nav bar. */
    fun rootArea(face: UiFace): Area = barItems(face).first()

    /**
     * True when the face's root is the roster monitor, so tapping a
     * group there picks it.
     */
    fun picksRosterGroup(face: UiFace): Boolean = rootArea(face) == Area.MONITOR

    /** True when [area] is on this face's nav bar (or is universal chrome). */
    fun canReach(face: UiFace, area: Area): Boolean = area in barItems(face) || area in sharedAreas

    /**
     * One-over cycle through the bar, wrapping at the ends. An area
     * off the bar falls back to the face's root.
     */
    fun step(face: UiFace, current: Area, forward: Boolean = true): Area {
        val items = barItems(face)
        val at = items.indexOf(current)
        // An area off the bar, such as ME, jumps to the root instead of stepping.
        if (at < 0) return rootArea(face)
        val shift = if (forward) 1 else -1
        // Adding size keeps the index non-negative going backward: at 0 of 4 gives (0 - 1 + 4) % 4
        // = 3, the last item.
        return items[((at + shift) + items.size) % items.size]
    }

    /** Only the administrator face has admin access. */
    fun hasAdminAccess(face: UiFace): Boolean = face == UiFace.ADMIN

    /**
     * Areas reachable from every face without a nav bar slot.
     */
    private val sharedAreas: Set<Area> = setOf(Area.ME)

    /**
     * Every face needs a non-empty entry: getValue throws on a missing face and first() on an
     * empty list. DISPATCHER and ADMIN share a bar, so only hasAdminAccess separates them here.
     */
    private val bars: Map<UiFace, List<Area>> = mapOf(
        UiFace.USER to listOf(Area.COMMS, Area.GROUPS, Area.MESSAGES, Area.MAP),
        UiFace.DISPATCHER to listOf(Area.MONITOR, Area.MAP, Area.MESSAGES, Area.LOGS),
        UiFace.ADMIN to listOf(Area.MONITOR, Area.MAP, Area.MESSAGES, Area.LOGS),
    )
}
