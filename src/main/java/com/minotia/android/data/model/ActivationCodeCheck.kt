package com.minotia.android.data.model

/** Result of validating one scanned code before it is trusted as an activation code. */
enum class ActivationCodeCheck {
    /** A well-formed activation code. */
    VALID,

    /** The scan produced no text at all. */
    EMPTY,

    /** Shorter than a real code. */
    TOO_SHORT,

    /** Longer than a real code. */
    TOO_LONG,

    /** Contains characters no activation code uses (symbols, accents, whitespace …). */
    ILLEGAL_CHARACTERS,

    /** Looks like an anything-else QR — a URL, a Wi-Fi config, a vCard … */
    NOT_AN_ACTIVATION_CODE,
}
