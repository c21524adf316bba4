/*
 * Holds the key-derivation parameters that Gson reads from snake_case JSON keys, including group,
 * sender, session randomness, key index and fingerprint. Every field is nullable, so callers must
 * check each one.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class KeyDerivationResponse(
    @SerializedName("version") val version: Int?,
    @SerializedName("label") val label: String?,
    @SerializedName("mc_group_id") val mcGroupId: String?,
    @SerializedName("sender") val sender: String?,
    @SerializedName("session_rand") val sessionRand: String?,
    @SerializedName("gmk_id") val gmkId: String?,
    @SerializedName("key_index") val keyIndex: Int?,
    @SerializedName("fingerprint") val fingerprint: String?,
)
