/*
 * Enumerates the failure kinds an enrollment attempt can report, as plain constants.
 */
package com.minotia.android.data.model

enum class EnrollmentFailure {
    INVALID_OR_EXPIRED_CODE,
    MALFORMED_CODE,
    NETWORK_UNREACHABLE,
    SERVER_ERROR,
    TOKEN_REQUEST_FAILED,
    UNKNOWN
}
