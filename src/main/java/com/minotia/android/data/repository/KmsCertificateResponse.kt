/*
 * Gson maps the certificate call's snake_case JSON onto these nullable fields, including a nested
 * SakkeParamsResponse, so each one must be null-checked before use.
 */
package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

internal data class KmsCertificateResponse(
    @SerializedName("kms_uri") val kmsUri: String?,
    @SerializedName("param_set") val paramSet: String?,
    @SerializedName("interoperable") val interoperable: Boolean?,
    @SerializedName("kpak") val kpak: String?,
    @SerializedName("z_t") val zt: String?,
    @SerializedName("sakke_params") val sakkeParams: SakkeParamsResponse?,
)
