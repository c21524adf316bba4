package com.minotia.android.ui.scaffold

/** A live emergency incident's chrome view. */
data class EmergencyClaim(
    val declaredBy: String,
    val elapsedSeconds: Int?,
    val reason: String = "",
    val declaredByMe: Boolean = false,
    val declaredAt: Double = 0.0,
) {
    /** Per-incident identity for the acknowledgement mirror. */
    val key: String get() = declaredBy + "@" + declaredAt
}
