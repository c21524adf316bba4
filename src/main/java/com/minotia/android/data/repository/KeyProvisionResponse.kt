/*
 * Gson maps snake_case JSON keys onto this response of KmsApi.provision, and any key absent from
 * the body leaves its nullable field null.
 */
package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

internal data class KeyProvisionResponse(
    @SerializedName("mc_service_id") val mcServiceId: String?,
    @SerializedName("key_period") val keyPeriod: Int?,
    @SerializedName("uid") val uid: String?,
    @SerializedName("rsk") val rsk: String?,
    @SerializedName("kms_uri") val kmsUri: String?,
)
