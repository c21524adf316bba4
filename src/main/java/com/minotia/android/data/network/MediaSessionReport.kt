package com.minotia.android.data.network

/** The relay's reachability word for a responding device. */
const val REACHABILITY_ALIVE = "alive"

/** How often the session document is re-read. */
const val SESSION_POLL_INTERVAL_MILLIS: Long = 7_500

/** The oldest a receiver report may be and still count as fresh; older ones are shown as degrading. */
const val MAX_REPORT_AGE_MILLIS: Long = 30_000

/** A report past this age is no longer read. */
const val REPORT_UNKNOWN_AFTER_MILLIS: Long = 300_000

/**
 * Resolve one parsed session document into what this client shows.
 *
 * When the document says the relay is unavailable, only its reason is kept.
 * Otherwise every member but [selfMemberId] is sorted by its receiver report:
 * a report up to [freshMaxAgeMillis] old is a fresh report, one up to
 * [maxAgeMillis] old is a degrading report, and an older one is not read but
 * counted stale, and also unheard when the member is reachable. A reachable
 * member without a report counts as receive-only or as unheard.
 */
fun readSessionReports(
    response: SessionResponse,
    selfMemberId: String,
    maxAgeMillis: Long = REPORT_UNKNOWN_AFTER_MILLIS,
    freshMaxAgeMillis: Long = MAX_REPORT_AGE_MILLIS,
): SessionReports {
    val reachability = response.reachability
    // Only an explicit false means unavailable; a missing reachability block or a null flag goes
    // on to read the members.
    if (reachability != null && reachability.available == false) {
        return SessionReports(
            false,
            reachability.reason
                ?: "the relay did not say why it could not answer",
            emptyList(),
            emptyList(),
            0,
            0,
        )
    }
    val reports = mutableListOf<MemberReceiverReport>()
    val degrading = mutableListOf<MemberReceiverReport>()
    var receiveOnly = 0
    var stale = 0
    var unheard = 0
    // No endpoints gives an available result with empty lists and zero counts.
    for ((memberId, endpoint) in response.endpoints.orEmpty()) {
        if (memberId == selfMemberId) continue
        // Any state but the exact alive word, including none, counts as not reachable.
        val reachable = endpoint.reachability?.state == REACHABILITY_ALIVE
        val report = endpoint.receiverReport
        when {
            // A report without network loss counts as no report; an unreachable member without one
            // is counted nowhere.
            report?.networkLossPercent == null -> when {
                // Tested first, so a receive-only member is never also counted unheard.
                reachable && endpoint.isReceiveOnly -> receiveOnly++
                reachable -> unheard++
            }
            (report.ageSeconds ?: 0.0) * 1000 > maxAgeMillis -> {
                // Too old to read.
                stale++
                if (reachable) unheard++
            }
            else -> {
                val readReport = MemberReceiverReport(
                    memberId = memberId,
                    windowSeconds = report.windowSeconds ?: 0,
                    networkLossPercent = report.networkLossPercent,
                    deviceLossPercent = report.deviceLossPercent ?: 0.0,
                    concealedPercent = report.concealedPercent ?: 0.0,
                    ageSeconds = report.ageSeconds ?: 0.0,
                )
                // A missing age reads as 0 s. The test is strict: 30.0 s stays fresh, while 45.0 s
                // (45,000 ms) is degrading.
                if ((report.ageSeconds ?: 0.0) * 1000 > freshMaxAgeMillis) {
                    degrading += readReport
                } else {
                    reports += readReport
                }
            }
        }
    }
    return SessionReports(true, null, reports, degrading, unheard, stale, receiveOnly)
}
