@file:JvmName("TickJournalKt")

package com.minotia.android.service

/** How long a window of the journal stands before the keep-alive writes a summary. */
internal const val TICK_SUMMARY_INTERVAL_MILLIS: Long = 5 * 60_000L
