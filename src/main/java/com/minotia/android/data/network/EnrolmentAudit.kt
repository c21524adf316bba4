package com.minotia.android.data.network

/**
 * What the app last tried to do when it enrolled, and how that ended, plus how many
 * enrolment attempts were made in this process.
 */
object EnrolmentAudit {

    /** How many times an enrolment was actually attempted since the process started. */
    @Volatile
    var attempts: Int = 0
        private set

    @Volatile
    private var last: Attempt? = null

    /**
     * Record one finished attempt. Pass the final outcome, after any retry, so a
     * call that succeeded on the second try reads as a success and not the first failure.
     */
    fun record(attempt: Attempt) {
        // Counts every record call, so passing one final outcome per enrolment keeps retries from
        // inflating the total.
        attempts++
        last = attempt
    }

    /**
     * Clears the counter as well, so summary reads as never attempted.
     */
    fun reset() { last = null; attempts = 0 }

    /** One line describing what happened the last time someone tried to enrol. */
    val summary: String
        get() {
            val a = last ?: return "device enrolment: never attempted in this process"
            return "device enrolment: $attempts attempt(s), last ${a.line}"
        }

    data class Attempt(
        val url: String,
        val targetLabel: String,
        /** null when the call completed, whatever the status code said. */
        val exceptionClass: String? = null,
        /** Exception message, or the server's error body on a failure status. */
        val message: String? = null,
        /** null when nothing answered at all (connection refused, DNS, timeout). */
        val httpStatus: Int? = null
    ) {
        /**
         * Both must be null; any recorded httpStatus makes the attempt read as FAILED.
         */
        val succeeded: Boolean get() = exceptionClass == null && httpStatus == null

        val line: String
            get() = buildString {
                append(if (succeeded) "OK" else "FAILED")
                append(" -> ").append(url)
                append(" [target: ").append(targetLabel).append(']')
                if (exceptionClass != null) append(", exception=").append(exceptionClass)
                append(", http=").append(httpStatus?.toString() ?: "none (no response)")
                // A blank message is left out instead of printed empty.
                if (!message.isNullOrBlank()) append(", message=").append(message)
            }
    }
}
