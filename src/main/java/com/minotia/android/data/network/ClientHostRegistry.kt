package com.minotia.android.data.network

import com.minotia.android.data.config.ServerTarget
import java.util.concurrent.ConcurrentHashMap

/**
 * What each call actually went to, on THIS device.
 *
 * Records the address each service was really called on, so it can be
 * compared with the address [TargetRoutingInterceptor] gives that service
 * for the target in use.
 */
object ClientHostRegistry {

    /** service -> base URL it was last called on */
    private val captured = ConcurrentHashMap<String, String>()

    /** Remembers the base URL a service was just called on, replacing any earlier one. */
    fun record(service: String, baseUrl: String) {
        // Only the latest base URL per service is kept, so the next call after a target switch
        // overwrites it.
        captured[service] = baseUrl
    }

    /** Sorted so the diagnostic screen does not shuffle under you. */
    fun snapshot(): Map<String, String> = captured.toSortedMap()

    /**
     * Empties the map, so report shows every service as not yet used until it is called again.
     */
    fun reset() = captured.clear()

    /**
     * The services that were sent somewhere other than the target url currently in use.
     *
     * Only true mismatches, not just anything we have not seen: a service nobody has called
     * yet is not a mismatch.
     */
    fun mismatches(target: ServerTarget): Map<String, String> =
        snapshot().filter { (service, base) ->
            base != TargetRoutingInterceptor.addressFor(target, service)
        }

    /**
     * Human-readable table for the screen.
     * @param knownServices every service we talk to via Retrofit
     */
    fun report(target: ServerTarget, knownServices: List<String>): String {
        val sb = StringBuilder()
        val seen = snapshot()
        val wrong = mismatches(target)

        // Rows follow knownServices; a recorded service absent from that list gets no row but
        // still counts in the total below.
        for (service in knownServices) {
            sb.append("  ").append(service.padEnd(18))
            val base = seen[service]
            when {
                // A service never called cannot be a mismatch, so its row shows the target it
                // would use.
                base == null -> sb.append("not yet used (will use ").append(target.label).append(')')
                else -> {
                    sb.append(base)
                    if (service in wrong) sb.append("  <-- NOT the target in use, ").append(target.label)
                }
            }
            sb.append('\n')
        }
        if (wrong.isEmpty()) {
            sb.append("  (every service that has been used went to the target in use)")
        } else {
            sb.append("  \uD83D\uDD34 ").append(wrong.size)
                .append(" service(s) last sent to a host this target does not put them on.\n")
                .append("  The address is chosen per request, so this is not a stale client:\n")
                .append("  either the request predates a target switch and the service has\n")
                .append("  not been used since, or the routing is wrong for that service.")
        }
        return sb.toString()
    }
}
