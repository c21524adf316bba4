package com.minotia.android.data

import com.minotia.android.data.config.ActiveServer
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * Client identity and back-end addresses of MINOTIA. The addresses are read from
 * [ActiveServer] at runtime.
 */
object AppConfig {

    /**
     * A getter, not a stored value: each read follows whatever ActiveServer.current is at that
     * moment.
     */
    val KEYCLOAK_BASE_URL: String
        get() = ActiveServer.current.keycloakBaseUrl

    const val KEYCLOAK_REALM = "MINOTIA"
    const val CLIENT_ID = "minotia-android"
    const val DEVICE_CLIENT_ID = "minotia-device"
    const val REDIRECT_URI = "minotia://callback"

    val DEVICE_SCOPES: List<String> = listOf(
        "openid",
        "offline_access",
    )

    /**
     * With a base URL B this gives B/realms/MINOTIA.
     */
    val ISSUER_URI: String
        get() = "$KEYCLOAK_BASE_URL/realms/$KEYCLOAK_REALM"

    val FLOOR_CONTROL_BASE_URL: String
        get() = ActiveServer.current.floorControlBaseUrl

    val GROUP_MANAGEMENT_BASE_URL: String
        get() = ActiveServer.current.groupManagementBaseUrl

    val LOCATION_BASE_URL: String
        get() = ActiveServer.current.locationBaseUrl

    val MEDIA_DISTRIBUTION_BASE_URL: String
        get() = ActiveServer.current.mediaDistributionBaseUrl

    val MEDIA_RELAY_HOST: String
        get() = ActiveServer.current.mediaRelayHost

    const val MEDIA_RELAY_UDP_PORT = 5004

    /** MCData service. */
    val MC_DATA_BASE_URL: String
        get() = ActiveServer.current.mcDataBaseUrl

    /** Device registry. */
    val DEVICE_REGISTRY_BASE_URL: String
        get() = ActiveServer.current.deviceRegistryBaseUrl

    /**
     * Retained solely so anything reading the old constant fails at compile time.
     */
    @Deprecated(
        message = "The backend address is chosen at runtime. Read ActiveServer.current instead.",
        replaceWith = ReplaceWith("ActiveServer.current.host", "com.minotia.android.data.config.ActiveServer"),
        level = DeprecationLevel.ERROR,
    )
    /**
     * Level ERROR turns any reference to this constant into a compile error.
     */
    const val HOST_LAN_IP_REMOVED = "see ServerTarget.LAPTOP"

    /**
     * Only openid, without the offline_access scope of DEVICE_SCOPES.
     */
    val DEVICE_SCOPES_ONLINE_FALLBACK: List<String> = listOf(
        "openid",
    )
}
