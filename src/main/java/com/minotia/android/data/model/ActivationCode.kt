package com.minotia.android.data.model

/**
 * Validation of codes arriving by QR scan. A scanned code must be exactly
 * [ACTIVATION_CODE_LENGTH] ASCII letters or digits; text starting with a known
 * foreign QR prefix (URL, Wi-Fi, vCard, ...) is rejected before any length check.
 */
const val ACTIVATION_CODE_LENGTH = 32
/**
 * Null becomes empty and outer whitespace is dropped, so a padded 32-character code still
 * validates.
 */
fun normalizeScannedText(raw: String?): String = raw?.trim() ?: ""
private val FOREIGN_QR_PREFIXES = listOf(
    "http://", "https://",
    "WIFI:", "BEGIN:VCARD", "BEGIN:VEVENT",
    "mailto:", "tel:", "smsto:", "geo:",
)
fun checkActivationCode(raw: String?): ActivationCodeCheck {
    val code = normalizeScannedText(raw)
    if (code.isEmpty()) return ActivationCodeCheck.EMPTY
    if (FOREIGN_QR_PREFIXES.any { prefix -> code.startsWith(prefix, ignoreCase = true) }) {
        return ActivationCodeCheck.NOT_AN_ACTIVATION_CODE
    }
    if (code.length < ACTIVATION_CODE_LENGTH) return ActivationCodeCheck.TOO_SHORT
    if (code.length > ACTIVATION_CODE_LENGTH) return ActivationCodeCheck.TOO_LONG
    if (code.any { ch -> !ch.isActivationCodeChar() }) return ActivationCodeCheck.ILLEGAL_CHARACTERS
    return ActivationCodeCheck.VALID
}

private fun Char.isActivationCodeChar(): Boolean =
    this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'
