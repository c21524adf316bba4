package com.minotia.android.data.model

import com.minotia.android.R
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText

/**
 * Classifies an HTTP status into a typed [EnrollmentFailure]. null means a transport-level
 * failure; 400 means an invalid or expired code; 5xx means a server error; anything else is
 * UNKNOWN.
 */
fun enrollmentFailureFor(httpStatus: Int?): EnrollmentFailure = when {
    // null is checked first, so the numeric comparisons below only ever see a non-null status.
    httpStatus == null -> EnrollmentFailure.NETWORK_UNREACHABLE
    httpStatus == 400 -> EnrollmentFailure.INVALID_OR_EXPIRED_CODE
    // Every status of 500 and up lands here. Other 4xx codes and anything below 400 fall through
    // to UNKNOWN.
    httpStatus >= 500 -> EnrollmentFailure.SERVER_ERROR
    else -> EnrollmentFailure.UNKNOWN
}

/** The user-facing message for an [EnrollmentFailure]. */
fun enrollmentFailureMessage(failure: EnrollmentFailure): UiText = when (failure) {
    // This when has no else, so adding a failure value won't compile until it gets a message here.
    EnrollmentFailure.INVALID_OR_EXPIRED_CODE -> uiText(R.string.enrollment_error_invalid_or_expired_code)
    EnrollmentFailure.MALFORMED_CODE -> uiText(R.string.enrollment_error_malformed_code)
    EnrollmentFailure.NETWORK_UNREACHABLE -> uiText(R.string.enrollment_error_network_unreachable)
    EnrollmentFailure.SERVER_ERROR -> uiText(R.string.enrollment_error_server_error)
    EnrollmentFailure.TOKEN_REQUEST_FAILED -> uiText(R.string.enrollment_error_token_request_failed)
    EnrollmentFailure.UNKNOWN -> uiText(R.string.enrollment_error_unknown)
}

/**
 * Classifies a locally checked [ActivationCodeCheck] into a typed [EnrollmentFailure]. Every
 * non-VALID verdict collapses to MALFORMED_CODE.
 */
fun enrollmentFailureFor(check: ActivationCodeCheck): EnrollmentFailure = when (check) {
    // A VALID code is not a failure, so it has no specific reason and maps to UNKNOWN.
    ActivationCodeCheck.VALID -> EnrollmentFailure.UNKNOWN
    else -> EnrollmentFailure.MALFORMED_CODE
}
