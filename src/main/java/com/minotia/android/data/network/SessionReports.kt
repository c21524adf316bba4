/*
 * Holds session availability, an optional reason, fresh and aged receiver reports, and three
 * counts; aged defaults to an empty list and receiveOnlySilent to zero.
 */
package com.minotia.android.data.network

data class SessionReports(
    val available: Boolean,
    val unavailableReason: String?,
    val fresh: List<MemberReceiverReport>,
    val aged: List<MemberReceiverReport> = emptyList(),
    val aliveWithoutReport: Int,
    val staleDiscarded: Int,
    val receiveOnlySilent: Int = 0,
)
