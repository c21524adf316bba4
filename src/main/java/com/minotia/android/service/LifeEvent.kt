package com.minotia.android.service

/** One entry of the record. */
data class LifeEvent(
    val atMillis: Long,
    val kind: LifeEventKind,
)
