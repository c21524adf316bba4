package com.minotia.android.data.auth

/**
 * Which kind of credential this handset is holding, as far as the ten-hour wall is
 * concerned.
 *
 * It is decided by the client id plus **the *type* read out of the refresh token**,
 * since the same client id can mint both an offline and an online grant. A signed-in
 * user with an offline grant looks exactly like a healthy device credential on every
 * UI surface unless this type is carried and shown, which is what this enum is for.
 */
enum class CredentialPath {
    /** The service account, offline grant: survives the wall, dies only on idle. */
    DEVICE_OFFLINE,

    /** The service account, **online** grant: dies the ten hours in. */
    DEVICE_ONLINE,

    /**
     * A human ran the in-app login. These are expected to die at the wall.
     * (Not every human grant is an online one; see [grantKindOf].)
     */
    HUMAN,

    NONE,
    ;

    /** The service-account device identity (either grant). */
    val isDevice: Boolean get() = this == DEVICE_OFFLINE || this == DEVICE_ONLINE

    /** True only for a service account with an offline grant — the one thing that survives the wall. */
    val survivesTheWall: Boolean get() = this == DEVICE_OFFLINE

    /** Whether a refused refresh token keeps the stored credentials: true for the device identity only. */
    val keepsCredentialsOnRefusal: Boolean get() = isDevice

    /** One line for the like-for-like diagnostic log. */
    val summary: String get() = when (this) {
        DEVICE_OFFLINE -> "device, offline grant (survives the 10-hour wall; 30-day idle)"
        // Loud on purpose: this combination is a handset that WILL die at
        // ssoSessionMaxLifespan and still looks online on every screen.
        DEVICE_ONLINE -> "device, ONLINE grant (WILL die at the 10-hour wall — realm lacks offline_access for minotia-device; re-enrol after it is fixed)"
        HUMAN -> "human login (dies at the 10-hour wall by design; sign in again)"
        NONE -> "none (nothing stored)"
    }
}
