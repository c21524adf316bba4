package com.minotia.android.data.audio

/**
 * The KMS request a client made for one session, and whether a key came back.
 */
data class KmsRecord(
    /** Whether this client asked for a key at all. */
    val asked: Boolean = false,
    /** Why no request was made, when none was. */
    val skipped: String? = null,
    /** The KMS base URL used. */
    val baseUrl: String? = null,
    /** The group ID the request asked for. */
    val groupIdDialled: String? = null,
    /** The encrypted flag the KMS returned, or null. */
    val encrypted: Boolean? = null,
    /** The reason given for a refusal, or null. */
    val refusal: String? = null,
    /** Why an exception was thrown, or null. */
    val cause: String? = null,
    /** Whether a key was installed. */
    val keyInstalled: Boolean = false,
) {
    /**
     * A default-constructed record says no request was made and no key was installed, with no
     * reason given. These constants are fixed reasons that can fill skipped.
     */
    companion object {
        /** No request was made because the E2EE build flag is off. */
        const val FLAG_OFF = "E2eeConfig.ENABLED is false in this build"

        /** No request was made because no KMS client was wired into this session. */
        const val NO_CLIENT = "no KMS client was wired into this session"
    }
}
