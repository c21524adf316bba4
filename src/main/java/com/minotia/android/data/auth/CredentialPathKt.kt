package com.minotia.android.data.auth

/**
 * This handset's credential path, read from what it is holding: the client id
 * AND the grant **type** inside its refresh token.
 *
 * The client id decides *whose* credential this is (anything other than
 * [deviceClientId] is a human login); the type decides whether it **dies at the wall**.
 */
fun credentialPathOf(
    clientId: String?,
    refreshToken: String?,
    deviceClientId: String = "",
): CredentialPath {
    if (clientId.isNullOrEmpty() && refreshToken.isNullOrEmpty()) return CredentialPath.NONE
    if (clientId != deviceClientId) return CredentialPath.HUMAN
    return when (grantKindOf(refreshToken)) {
        GrantKind.OFFLINE -> CredentialPath.DEVICE_OFFLINE
        // Anything that is not provably offline is treated as an online grant.
        GrantKind.ONLINE, GrantKind.NONE, GrantKind.UNREADABLE -> CredentialPath.DEVICE_ONLINE
    }
}
